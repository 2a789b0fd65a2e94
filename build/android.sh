#!/usr/bin/env bash
# Called by pom.xml. Maven puts no AAR on a class path and Debian's aapt is the resource linker, so:
#   android.sh main  unpacks target/aars/*.aar into target/classes and links the app's resources
#                    with the libraries' and Capacitor's: target/generated-sources/r (R.java) and
#                    target/resources.ap_ (the resource table Robolectric loads).
#   android.sh test  unpacks the test-only AARs in target/test-aars into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target

unpack() { # unpack AAR_DIR CLASSES_DIR
    local aar dir
    for aar in "$1"/*.aar; do
        dir=$1-unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        unzip -qo "$dir/classes.jar" -d "$2"
        for jar in "$dir"/libs/*.jar; do if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi; done
    done
}

if [ "${1:-}" = test ]; then
    unpack $target/test-aars $target/test-classes
    exit 0
fi

unpack $target/aars $target/classes
capacitor=node_modules/@capacitor/android/capacitor/src/main
resources=(-S src/main/res)
packages=com.getcapacitor.android
for dir in $target/aars-unpacked/*/; do
    if [ -d "$dir/res" ]; then
        # aapt v1 reads no <id name="x"/>, which aapt2 writes in the libraries' values.
        find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        resources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
resources+=(-S $capacitor/res)

# framework-res.apk is API 29: the extra package declares the newer framework attributes, colours
# and dimensions that the libraries use, at their API 35 ids.
extra=$target/framework-extra.apk
aapt package -f -x -M build/framework-extra/AndroidManifest.xml -S build/framework-extra/res \
    -I /usr/share/android-framework-res/framework-res.apk -F $extra

rm -rf $target/generated-sources/r && mkdir -p $target/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${resources[@]}" -A $capacitor/assets \
    -I /usr/share/android-framework-res/framework-res.apk -I $extra \
    -J $target/generated-sources/r --extra-packages "$packages" -F $target/resources.ap_
