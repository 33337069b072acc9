#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that target/aars-*.txt list (classes into
# target/classes or target/test-classes), links the app's and the libraries' resources with
# Debian's aapt (R.java for every package, target/resources.ap_ for Robolectric).
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"

unpack() { # $1 aar file, $2 classes dir; prints the unpacked folder
    local name dir
    name=$(basename "$1" .aar)
    dir=$T/aar/$name
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$1" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
        done
        if [ -d "$dir/res" ]; then
            # Debian's aapt rejects three forms that newer AAPT2 accepts.
            find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
                -e 's/<attr format="[^"]*" name="android:([^"]*)"/<attr name="android:\1"/g' \
                -e 's/<attr name="android:([^"]*)" format="[^"]*"/<attr name="android:\1"/g' \
                -e 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g' {} +
            find "$dir/res" -path '*layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
        fi
        [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$T/assets/"
        touch "$dir/.done"
    fi
    echo "$dir"
}

res_args=()
packages=()
for aar in $(tr ':' ' ' < "$T/aars-main.txt"); do
    dir=$(unpack "$aar" "$T/classes")
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in $(tr ':' ' ' < "$T/aars-test.txt"); do
    unpack "$aar" "$T/test-classes" > /dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res_args[@]}" -A "$T/assets" --extra-packages "$extra" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
