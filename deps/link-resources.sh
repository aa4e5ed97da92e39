#!/usr/bin/env bash
# The resource step: Debian's aapt2 compiles each library's res/ (once) and the app's res/, then
# links them into target/res/resources.ap_ (which Robolectric reads through
# com/android/tools/test_config.properties) and the library R classes. Every id that a committed
# R class holds is kept (--stable-ids); no generated R class replaces a committed one.
set -e
base=$1 framework=$2
t=$base/target res=$base/target/res r=$base/target/generated-sources/r
mkdir -p "$res/flat" "$t/robolectric/com/android/tools"
packages=()
for d in "$base"/deps/target/aar/*; do
  n=$(basename "$d")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && packages+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [ ! -f "$res/flat/$n.zip" ]; then
    aapt2 compile --dir "$d/res" -o "$res/flat/$n.zip"
  fi
done
rm -f "$res/flat/zz-app.zip"
[ -d "$base/src/main/res" ] && aapt2 compile --dir "$base/src/main/res" -o "$res/flat/zz-app.zip"

# Ids of the committed R classes: com.rentetro.phone:type/name = 0x7f......
committed=$(grep -rl --include=R.java '^public final class R' "$base/src/main/java")
for f in $committed; do
  awk '/static final class [a-z_]+ /{type=$5} type != "styleable" && /public static int [A-Za-z0-9_]+ = [0-9]+;/{
        gsub(";","",$6); printf "com.rentetro.phone:%s/%s = 0x%08x\n", type, $4, $6 }' "$f"
done | sort -u > "$res/stable-ids.txt"
committed_pkgs=$(for f in $committed; do sed -n 's/^package \(.*\);/\1/p' "$f"; done)

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vxF "$committed_pkgs" | paste -sd: -)
rm -rf "$r"; mkdir -p "$r"
aapt2 link -o "$res/resources.ap_" -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
  --auto-add-overlay --no-version-vectors --stable-ids "$res/stable-ids.txt" \
  --java "$r" --extra-packages "$extra" $(ls "$res"/flat/*.zip | sed 's/^/-R /')
for p in $committed_pkgs; do rm -f "$r/${p//.//}/R.java"; done

cat > "$t/robolectric/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$res/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.rentetro.phone
PROPS
