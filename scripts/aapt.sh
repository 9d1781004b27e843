#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the AARs that Maven copied to target/aar on the
# class path, and compiles the app's, Capacitor's and the AARs' resources and assets with Debian's
# aapt into target/buchon.ap_, the apk that Robolectric reads, with the R classes of the libraries.
# Usage: scripts/aapt.sh CAPACITOR_SRC_MAIN
set -euo pipefail
cd "$(dirname "$0")/.."
cap=$1
t=target
res=(-S src/main/res -S "$cap/res")
extra=""
for scope in main test; do
    dest=$t/classes
    [ $scope = test ] && dest=$t/test-classes
    mkdir -p "$dest"
    for aar in "$t/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$t/aar/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$dest"
        done
        [ $scope = main ] && [ -s "$dir/R.txt" ] || continue
        extra+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        if [ -d "$dir/res" ]; then
            # aapt1 reads no <id name="x"/>, which aapt2 writes into some AARs' values.
            find "$dir/res" -path '*/values*' -name '*.xml' \
                -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item name="\1" type="id"/>|g' {} +
            res+=(-S "$dir/res")
        fi
    done
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I $t/android-framework.jar -A src/main/assets -A "$cap/assets" \
    -F $t/buchon.ap_ -J $t/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "${extra#:}"
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/buchon.ap_
android_custom_package=ar.com.prinevan.buchon
PROPS
