#!/bin/sh
# build-res.sh <target dir>   (run by exec-maven-plugin at generate-sources; AARs already unpacked to <target>/aar-res)
# Debian's aapt v1 + its API-29 framework-res.apk: src/main/res first, public.xml pins from the given R.java files,
# every AAR's res as auto-added overlays (prep_res.py fix-ups); app.pritanix.R from aapt, library R classes from R.txt.
set -e
T="$1"; P="$(cd "$(dirname "$0")/.." && pwd)"; B="$P/tools"
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/res" "$T/test-classes/com/android/tools"
rm -rf "$T/generated-sources/r" "$T/res/public"; mkdir -p "$T/generated-sources/r"
python3 "$B/prep_res.py" "$T/aar-res" "$T/res/libs" > "$T/res/prep_res.log"
python3 "$B/gen_public.py" "$P/src/main/java" "$P/src/main/res" "$T/res/public" >/dev/null
S=""; for d in "$T"/res/libs/*; do S="$S -S $d"; done
aapt package -f --auto-add-overlay --min-sdk-version 26 --target-sdk-version 34 \
  -M "$P/src/main/AndroidManifest.xml" -S "$P/src/main/res" -S "$T/res/public" $S \
  -I "$FW" -F "$T/res/resources.apk" -J "$T/generated-sources/r"
python3 "$B/gen_r.py" "$T/aar-res" "$T/res/resources.apk" "$T/generated-sources/r" 2>"$T/res/gen_r.warnings"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_resource_apk=$T/res/resources.apk
android_custom_package=app.pritanix
P
echo "android-res: $(ls "$T/aar-res" | wc -l) AARs -> $T/res/resources.apk ($(stat -c %s "$T/res/resources.apk") bytes)"
