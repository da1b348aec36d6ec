#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied to target/aar:
#  - unpacks each AAR's classes.jar into target/classes, so that javac and the tests see it;
#  - copies each AAR's res/ with the rewrites Debian's aapt needs (see shared build notes);
#  - links src/main/res with them by aapt into target/resources.ap_ and the R classes of the app's
#    own packages and of every library package, under target/generated-sources/r;
#  - writes com/android/tools/test_config.properties so that Robolectric finds the manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "aapt and android-framework-res are needed: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar-res" "$T/generated-sources/r" "$T/classes/com/android/tools"
APP_PACKAGES="com.pelnenor.commonutils com.pelnenor.captureutils com.pelnenor.registrationutils com.pelnenor.splashutils com.pelnenor.webcontrolpanelutil"
packages=$(echo $APP_PACKAGES | tr ' ' ':')
resdirs=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-res/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -x "META-INF/*" -d "$T/classes" 2>/dev/null || true
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    find "$dir/res" -path '*/color*/*.xml' -exec sed -i -e 's#android:lStar=#lStar=#g' {} +
    resdirs+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$packages"
assets=src/main/assets; [ -d "$assets" ] || { assets=$T/assets; mkdir -p "$assets"; }
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$assets
android_custom_package=com.pelnenor.ncheckcloud
PROPS
