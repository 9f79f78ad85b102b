#!/usr/bin/env bash
# Android build steps that Maven lacks, run from pom.xml in generate-sources:
# puts the classes of the AARs that Maven resolved on the class paths, and runs aapt once to make
# R for the app, for the lite package and for each library, and the resource package that
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
framework_res="$1"
cd "$(dirname "$0")/.."
target="$PWD/target"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_dirs=(-S src/main/res)
packages=com.britetra.software.nativefindmyiphone.pro
for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/unpacked/$name"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # AARs of the main code go with the main classes and resources, the test libraries' with the
    # test classes
    classes="$target/test-classes"
    if [ -e "$target/aar/main/$name.aar" ]; then
        classes="$target/classes"
        [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$classes"; fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_dirs[@]}" -I "$framework_res" \
    --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.britetra.software.nativefindmyiphone.lite
EOF
