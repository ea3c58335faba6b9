#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files, puts their classes on the class path
# (target/classes) and links src/main/res with their resources through Debian's aapt into
# target/resources.apk and R.java for the app, its libraries and each AAR's package.
# Up-to-date inputs are skipped, and R.java is rewritten only when it changes.
set -euo pipefail
T=target
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
stamp="$T/resources.apk"
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml "$T/aar-files" build/resources.sh -newer "$stamp" -print -quit)" ]; then
  exit 0
fi
res=(-S src/main/res)
pkgs=com.valvavia.base:com.dl7.player:com.telritra.update
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  d="$T/aar/$n"
  if [ ! -f "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ]; then
    rm -rf "$d"
    unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes" -x 'META-INF/*'; done
    [ -f "$d/res/values/values.xml" ] && sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$d/res/values/values.xml"
    touch "$d/.unpacked"
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
tmp=$(mktemp -d "$T/aapt.XXXXXX")
mkdir -p "$tmp/r"
aapt package -f -m --auto-add-overlay -J "$tmp/r" -M src/main/AndroidManifest.xml \
  "${res[@]}" --extra-packages "$pkgs" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$tmp/resources.apk"
while IFS= read -r -d '' f; do
  rel=${f#"$tmp/r/"}
  if ! cmp -s "$f" "$T/generated-sources/r/$rel"; then
    mkdir -p "$(dirname "$T/generated-sources/r/$rel")"
    cp "$f" "$T/generated-sources/r/$rel"
  fi
done < <(find "$tmp/r" -name '*.java' -print0)
mv -f "$tmp/resources.apk" "$T/resources.apk"
rm -rf "$tmp"
