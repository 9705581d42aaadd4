#!/usr/bin/env bash
# Unzips the classes of the AARs and jars that Maven copied to target/libs into target/classes, and makes the R
# classes of the app and of every library package with Debian's aapt into target/gen, with the resource APK and
# the test config that Robolectric reads.
set -e
top=$(cd "$(dirname "$0")/.." && pwd)
cd "$top/android-libs/target"
rm -rf classes gen res x a
mkdir -p classes/META-INF classes/com/android/tools gen res

# Each archive's *.kotlin_module files are kept under names of their own, as their names collide across archives.
unpack() {
    rm -rf x
    unzip -qo "$1" -d x || [ $? = 11 ]
    for m in x/META-INF/*.kotlin_module; do
        if [ -e "$m" ]; then mv "$m" "classes/META-INF/$2-${m##*/}"; fi
    done
    cp -r x/. classes/
}

packages=""
for f in libs/*; do
    name=${f##*/}
    case "$f" in
        *.jar) unpack "$f" "$name" ;;
        *.aar)
            rm -rf a
            unzip -qo "$f" -d a
            if [ -f a/classes.jar ]; then unpack a/classes.jar "$name"; fi
            for j in a/libs/*.jar; do
                if [ -e "$j" ]; then unpack "$j" "$name-${j##*/}"; fi
            done
            if [ -d a/res ]; then
                cp -r a/res "res/$name"
                packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' a/AndroidManifest.xml)"
            fi ;;
    esac
done
rm -rf x a

# aapt v1 reads neither aapt2's <id name="x"/> in values files nor API 31's android:lStar.
grep -rlE '<id name=|lStar' res | xargs -r sed -i -E \
    -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
    -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g'

libraryRes=()
for d in res/*; do libraryRes+=(-S "$d"); done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$top/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    -S "$top/src/main/res" "${libraryRes[@]}" -J gen -F resources.ap_ --extra-packages "${packages#:}"

rm -rf test-libs/monitor && unzip -qo test-libs/monitor-*.aar classes.jar -d test-libs/monitor
cat > classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=com.ralvarix.aura
PROPERTIES
