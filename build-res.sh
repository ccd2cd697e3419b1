#!/bin/bash
# Build step run by Maven in generate-sources: puts each .aar's classes on the class path (as an APK
# carries its libraries' classes) and makes R and target/resources.ap_ from the app's and the
# libraries' resources with Debian's aapt.
set -e
t=$1 base=$2 fw=$3
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aar-res"
S=() P=com.vivo.updaterassistant:com.vivo.tipssdk
for a in "$t"/aar/*.aar; do
  n=$(basename "$a" .aar)
  unzip -p "$a" classes.jar > "$t/aar-res/$n.jar"
  unzip -qo "$t/aar-res/$n.jar" -d "$t/classes" -x 'META-INF/*' 2>/dev/null || true
  if unzip -l "$a" 'res/*' >/dev/null 2>&1; then
    rm -rf "$t/aar-res/$n"; unzip -qo "$a" 'res/*' AndroidManifest.xml -d "$t/aar-res/$n"
    # aapt (v1) reads neither <id> tags nor a format given to an android: attribute
    find "$t/aar-res/$n/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    S+=(-S "$t/aar-res/$n/res")
    P="$P:$(sed -n 's/.*package="\([a-zA-Z0-9._]*\)".*/\1/p' "$t/aar-res/$n/AndroidManifest.xml" | head -1)"
  fi
done
for a in "$t"/aar-test/*.aar; do
  unzip -p "$a" classes.jar > "$t/aar-res/test.jar"
  unzip -qo "$t/aar-res/test.jar" -d "$t/test-classes" -x 'META-INF/*'
done
A=(); [ -d "$base/src/main/assets" ] && A=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${A[@]}" "${S[@]}" \
  -I "$fw" --extra-packages "$P" -J "$t/generated-sources/r" -F "$t/resources.ap_"
