#!/bin/bash
# Usage: tools/aar.sh TARGET_DIR [MANIFEST] [APP_RES_DIR]   (run by maven-antrun-plugin in generate-sources)
# 1. unzip every AAR copied by maven-dependency-plugin into TARGET/aar/NAME/
# 2. classes.jar (+ libs/*.jar) of main AARs -> TARGET/classes, of test-only AARs -> TARGET/test-classes
set -euo pipefail
T=$1
mkdir -p "$T/classes" "$T/test-classes" "$T/aar"
n=0
for f in "$T"/aar-files/all/*.aar; do
  name=$(basename "$f" .aar); d="$T/aar/$name"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true
  fi
  if [ -f "$T/aar-files/main/$name.aar" ]; then out="$T/classes"; else out="$T/test-classes"; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' 'module-info.class' 2>/dev/null || true
  done
  n=$((n+1))
done
echo "aar.sh: classes of $n AARs unpacked"

# 3. Resources: aapt v1 over src/main/res (if any) + every AAR res/ dir.
#    -> TARGET/resources.ap_ (for Robolectric) and TARGET/generated-sources/r/**/R.java
#       for every AAR package (the app's own R.java in src/main/java is kept; aapt's copy is dropped).
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aar.sh: aapt missing (apt-get install aapt android-framework-res)"; exit 1; }
RES="$T/aapt/res"; rm -rf "$T/aapt" "$T/generated-sources/r"; mkdir -p "$T/aapt" "$T/generated-sources/r"
sargs=(); pkgs=()
APP_RES=${3:-src/main/res}
[ -d "$APP_RES" ] && sargs+=(-S "$APP_RES")
for d in "$T"/aar/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -s "$d/R.txt" ] && [ -n "$p" ]; then pkgs+=("$p"); fi
  if [ -d "$d/res" ]; then
    # aapt v1 knows the framework of API 29 only: drop attributes it cannot resolve (see BUILD.md)
    mkdir -p "$RES/$(basename "$d")"; cp -r "$d/res/." "$RES/$(basename "$d")/"
    # qualifiers newer than API 29 (values-v31 ...) reference framework resources aapt's API 29 framework lacks
    find "$RES/$(basename "$d")" -maxdepth 1 -type d -regex '.*-v[3-9][0-9].*' -exec rm -rf {} +
    # aapt2-only syntax: <id name="x"/> -> <item name="x" type="id"/>
    find "$RES/$(basename "$d")" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    sargs+=(-S "$RES/$(basename "$d")")
  fi
done
# manifest compiled into resources.ap_: Robolectric parses the package (activities, services) from it
MANIFEST=${2:-}
APP_PKG=${APP_PKG:-ru.dalmera.wgate}
if [ -n "$MANIFEST" ] && [ -f "$MANIFEST" ]; then
  # aapt v1 knows the flags of API 29 only: the special-use service type (API 34) is left out of its copy
  sed -e 's#android:foregroundServiceType="specialUse"##' "$MANIFEST" > "$T/aapt/AndroidManifest.xml"
  APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
else cat > "$T/aapt/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$APP_PKG">
  <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="35"/>
  <application/>
</manifest>
XML
fi
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$T/aapt/AndroidManifest.xml" "${sargs[@]}" -I "$FW" \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_" 2>"$T/aapt/aapt.log" \
  || { echo "aar.sh: aapt failed:"; head -40 "$T/aapt/aapt.log"; exit 1; }
# the app keeps its hand-written R.java (fixed ids): drop aapt's copy of the app package's R
[ -n "${KEEP_APP_R:-}" ] || rm -f "$T/generated-sources/r/${APP_PKG//.//}/R.java"
echo "aar.sh: aapt made $T/resources.ap_ and R.java for ${#pkgs[@]} packages"
