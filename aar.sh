#!/usr/bin/env bash
# Build step run by Maven at generate-sources (see pom.xml). Maven copies the androidx AARs to
# target/aar/{main,test} but puts none on a class path: this unpacks their classes into
# target/classes (test-only ones into target/test-classes), links the app's resources with theirs
# through Debian's aapt (R classes to target/generated-sources/r, compiled resources to
# target/resources.ap_) and writes the keys Robolectric reads from test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
framework=$1
t=$PWD/target
rm -rf "$t/aar/x"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res)
packages=()

unpack() { # $1 the AAR, $2 the class folder
    local dir=$t/aar/x/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    echo "$dir"
}

for aar in "$t"/aar/main/*.aar; do
    dir=$(unpack "$aar" "$t/classes")
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects the <id name="x"/> shorthand in values XML
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

for aar in "$t"/aar/test/*.aar; do
    [ -f "$t/aar/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes" > /dev/null
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.lorsaro.eclient
EOF
