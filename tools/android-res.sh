#!/usr/bin/env bash
# Builds the app's resource APK with Debian's aapt: the app's manifest, res/ and assets/ together
# with every library's res/ (unpacked by tools/android-prep.sh), with the ids that R.java pins in
# res/values/public.xml. It writes the library R classes (build/android/generated-r; the app's own
# R.java stays hand-written) and the Robolectric config that points at the APK
# (build/android/test-config/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$(pwd)
OUT="$ROOT/build/android"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
[[ -d "$OUT/aars" ]] || { echo "run tools/android-prep.sh first" >&2; exit 1; }

pkgs=(); sargs=(-S "$ROOT/src/main/res")
for d in "$OUT"/aars/*/; do
  [[ -f "$d/AndroidManifest.xml" && -f "$d/R.txt" ]] || continue
  p=$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [[ -n "$p" ]] || continue
  pkgs+=("$p"); [[ -d "$d/res" ]] && sargs+=(-S "$d/res")
done
# framework-res.apk predates android:dataExtractionRules (API 31) and enableOnBackInvokedCallback
# (API 33): aapt gets a copy without them; Robolectric reads the manifest itself
mkdir -p "$OUT/tmp"; sed -E '/android:(dataExtractionRules|enableOnBackInvokedCallback)=/d' "$ROOT/src/main/AndroidManifest.xml" > "$OUT/tmp/AndroidManifest.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$OUT/generated-r" "$OUT/test-config"; mkdir -p "$OUT/generated-r" "$OUT/test-config/com/android/tools"
aapt package -f -m --non-constant-id --auto-add-overlay \
    -M "$OUT/tmp/AndroidManifest.xml" -I "$FRAMEWORK_RES" -A "$ROOT/src/main/assets" \
    "${sargs[@]}" --extra-packages "$extra" -J "$OUT/generated-r" -F "$OUT/resources.apk" > "$OUT/aapt.log" 2>&1 \
  || { echo "aapt failed, see $OUT/aapt.log" >&2; tail -20 "$OUT/aapt.log" >&2; exit 1; }
rm -f "$OUT/generated-r/com/galdavik/manager/R.java"
cat > "$OUT/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.apk
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_custom_package=com.galdavik.manager
PROPS
