#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) with the project's folder as $1.
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes on the
# class path, links the app's resources with Debian's aapt against framework-res.apk into R.java
# and target/app.ap_, and writes test_config.properties, from which Robolectric loads them.
set -e
cd "$1"
t="$PWD/target"
res=""
packages=""
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar-unpacked/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    # The AARs that Robolectric brings serve the tests alone.
    case "$name" in
        monitor-*|espresso-idling-resource-*) classes="$t/test-classes" ;;
        *) classes="$t/classes" ;;
    esac
    mkdir -p "$classes"
    if [ -f "$dir/classes.jar" ]; then (cd "$classes" && jar xf "$dir/classes.jar"); fi
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    -F "$t/app.ap_" --extra-packages "${packages#:}"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.calberia.mahbatterypro
PROPERTIES
