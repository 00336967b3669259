#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after dependency:copy put the AARs in
# target/aars/main and target/aars/test.
#  1. explode each AAR (classes.jar, libs/*.jar, res, R.txt, manifest, assets)
#  2. classes.jar + libs/*.jar contents -> target/classes (main AARs) or target/test-classes (test AARs);
#     both output dirs are on Maven's compile/test class path automatically
#  3. patch AAR resources that aapt 1 (Android 10) cannot parse
#  4. aapt: R.java for the app + every library package that has resources, and the binary resource APK
#  5. com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
BASE=$1; TARGET=$2; PKG=$3
FW=/usr/share/android-framework-res/framework-res.apk
AARS=$TARGET/aars; EXPLODED=$TARGET/aar-exploded; OUT=$TARGET/android
GEN=$TARGET/generated-sources/r
CFG=$TARGET/generated-test-resources/robolectric/com/android/tools
rm -rf "$EXPLODED" "$GEN" "$OUT"; mkdir -p "$EXPLODED" "$GEN" "$OUT/assets" "$CFG"

S_ARGS=(); PKGS=()
for scope in main test; do
  [ "$scope" = main ] && CLASSES=$TARGET/classes || CLASSES=$TARGET/test-classes
  mkdir -p "$CLASSES"
  for aar in "$AARS/$scope"/*.aar; do
    d=$EXPLODED/$(basename "$aar" .aar); mkdir -p "$d"
    unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 'assets/*' -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$CLASSES"; fi
    done
    if [ -d "$d/res" ]; then
      # aapt 1 does not know aapt2's <id name=".."/> shorthand, nor android:lStar (API 31; framework-res.apk is API 29).
      # android_lStar keeps the R.styleable.ColorStateListItem_android_lStar field name that core's code references.
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
      # framework-res.apk is API 29: resources for API 30+ (values-v31 etc.) name attrs it lacks.
      find "$d/res" -maxdepth 1 -type d -regex '.*-v3[0-9]' -exec rm -rf {} +
      S_ARGS+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then   # library has resources => its classes reference <its package>.R
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$OUT/assets/"; fi
  done
  rm -f "$CLASSES/META-INF/MANIFEST.MF"
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

# -S order = overlay priority: app res first, then libraries
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${S_ARGS[@]}" \
  -I "$FW" \
  --custom-package "$PKG" --extra-packages "$EXTRA" \
  -J "$GEN" -F "$OUT/resources.ap_"

cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-prep: $(( ${#S_ARGS[@]} / 2 )) AAR res dirs; R classes for $PKG:$EXTRA"
