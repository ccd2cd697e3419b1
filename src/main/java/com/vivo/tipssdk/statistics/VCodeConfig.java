package com.vivo.tipssdk.statistics;

/**
 * Statistics configuration set by the host: the identifier choice.
 */
public class VCodeConfig {
    private final IIdentifierInter vCodeIdentifier;

    public VCodeConfig(IIdentifierInter vCodeIdentifier) {
        // Stored as given; null is not rejected here.
        this.vCodeIdentifier = vCodeIdentifier;
    }

    public IIdentifierInter getVCodeIdentifier() {
        return vCodeIdentifier;
    }
}
