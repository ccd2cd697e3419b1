// Night mode of the Tips web pages: openVivoNightMode() darkens the page, closeVivoNightMode()
// restores it.
(function () {
    var STYLE_ID = "vivo-night-mode-style";
    window.openVivoNightMode = function () {
        if (document.getElementById(STYLE_ID)) {
            return;
        }
        var style = document.createElement("style");
        style.id = STYLE_ID;
        style.innerHTML = "html { background: #000 !important; filter: invert(1) hue-rotate(180deg); }"
            + " img, video, picture, canvas { filter: invert(1) hue-rotate(180deg); }";
        (document.head || document.documentElement).appendChild(style);
    };
    window.closeVivoNightMode = function () {
        var style = document.getElementById(STYLE_ID);
        if (style && style.parentNode) {
            style.parentNode.removeChild(style);
        }
    };
})();
