#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so this unpacks
# the AARs copied to target/aar (main) and target/aar-test (tests only) into the class folders,
# then links the app's and the AARs' resources with Debian's aapt into R and target/resources.ap_,
# and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
res=(-S src/main/res)
packages=com.bzbluetooth
unpack() { # aar, class folder
    local d=${1%.aar}
    rm -rf "$d" && unzip -qqo "$1" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qqo "$d/classes.jar" -d "$2" -x 'META-INF/*'; fi
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
}
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
for aar in "$t"/aar/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aar-test/*.aar; do unpack "$aar" "$t/test-classes"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$packages"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.elvitec.enduro
PROPS
