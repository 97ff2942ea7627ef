#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) with the build folder: unpacks each AAR's
# classes into classes/, generates the libraries' R classes and the resource apk with Debian's aapt,
# and points Robolectric at the manifest and that apk.
set -euo pipefail
T=$1
BASE=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/exploded" "$T/classes/com/android/tools" "$T/r"
if [ ! -f "$T/exploded/.done" ]; then
    for aar in "$T"/aar/*.aar; do
        d="$T/exploded/$(basename "$aar" .aar)"
        mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
        done
        # aapt 1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
        if [ -d "$d/res" ]; then
            find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
                -e '/<attr name="android:lStar"/d' {} +
        fi
    done
    touch "$T/exploded/.done"
fi
res_args=() packages=()
for d in "$T"/exploded/*/; do
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
rm -rf "$T/r" && mkdir -p "$T/r"
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" \
    "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$T/r" -F "$T/resources.ap_"
# The hand-written R.java of the app stays; the libraries' R classes get the dropped lStar index.
rm -f "$T/r/com/ralrara/student/R.java"
find "$T/r" -name R.java -exec perl -pi -e \
    's/^(\s*public static (?:final )?int )ColorStateListItem_lStar = (\d+);/$&\n$1ColorStateListItem_android_lStar = $2;/' {} +
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/r" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$BASE/src/main/AndroidManifest.xml" \
    "$T/resources.ap_" > "$T/classes/com/android/tools/test_config.properties"
