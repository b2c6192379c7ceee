#!/bin/bash
# Runs in generate-sources, after maven-dependency-plugin copied every AAR into
# target/aar-files/{compile,provided,test}/<artifactId>.aar:
#  1. unzips each AAR into target/aar/{main,test}/<name>/ and its classes.jar (+ libs/*.jar) into
#     target/classes (main) or target/test-classes (test); META-INF/*.kotlin_module files get the
#     AAR's name as prefix so no two hide each other; service files are appended;
#  2. Debian's aapt compiles src/main/res with every AAR's res into target/resources.ap_ and writes
#     R.java for the app and for each library package that has resources;
#  3. writes the manifest Robolectric loads (the app's plus the test AARs' activities) and
#     com/android/tools/test_config.properties pointing Robolectric at both.
set -euo pipefail
BASE=${1:?project basedir}
T=$BASE/target
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/merged"
stamp=$(ls -l "$T"/aar-files/*/*.aar | md5sum | cut -d' ' -f1)
if [ "$(cat "$T/aar/.stamp" 2>/dev/null)" != "$stamp" ]; then
  rm -rf "$T/aar"
  for scope in compile provided test; do
    [ -d "$T/aar-files/$scope" ] || continue
    s=main; [ "$scope" = test ] && s=test
    dest=$T/classes; [ "$s" = test ] && dest=$T/test-classes
    for f in "$T/aar-files/$scope"/*.aar; do
      n=$(basename "$f" .aar); d=$T/aar/$s/$n
      mkdir -p "$d"; unzip -qo "$f" -d "$d"
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] || continue
        unzip -qqo "$j" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]  # 11: nothing but META-INF
        for e in $(unzip -Z1 "$j" 'META-INF/*' 2>/dev/null | grep -v '/$' || true); do
          case "$e" in
            META-INF/*.kotlin_module) mkdir -p "$dest/META-INF"; unzip -p "$j" "$e" > "$dest/META-INF/${n}__$(basename "$e")" ;;
            META-INF/services/*) mkdir -p "$dest/META-INF/services"; unzip -p "$j" "$e" >> "$dest/$e"; echo >> "$dest/$e" ;;
          esac
        done
      done
      # aapt (v1) knows neither aapt2's <id name=".."/> nor framework attrs past API 29 (lStar)
      if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e '/<attr name="android:lStar"\s*\/>/d' -e 's/ android:lStar="[^"]*"//g' {} +
      fi
    done
  done
  echo "$stamp" > "$T/aar/.stamp"
fi

res_args=(); pkgs=()
declare -A seen=()
for d in "$T"/aar/main/*/ "$T"/aar/test/*/; do
  d=${d%/}
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  if [ -n "$pkg" ] && [ -s "$d/R.txt" ] && [ -z "${seen[$pkg]:-}" ] && [ "$pkg" != "$APP_PKG" ]; then
    seen[$pkg]=1; pkgs+=("$pkg")
  fi
done

# no manifest merger here: the test AARs' <activity> elements are copied into the app's manifest
MERGED=$T/merged/AndroidManifest.xml
python3 - "$MANIFEST" "$MERGED" "$T"/aar/test/*/AndroidManifest.xml <<'PY'
import re, sys
app, out, libs = sys.argv[1], sys.argv[2], sys.argv[3:]
text = open(app, encoding="utf-8").read()
acts = []
for lib in libs:
    for m in re.finditer(r"<activity\b[^>]*/>|<activity\b.*?</activity>", open(lib, encoding="utf-8").read(), re.S):
        name = re.search(r'android:name="([^"]+)"', m.group(0)).group(1)
        if name not in text and all(name not in a for a in acts):
            acts.append(m.group(0))
open(out, "w", encoding="utf-8").write(text.replace("</application>", "\n".join(acts) + "\n</application>", 1))
PY

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f --auto-add-overlay -M "$MERGED" -S "$BASE/src/main/res" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I "$FW" -m -J "$GEN" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$MERGED
android_resource_apk=$T/resources.ap_
P
