#!/usr/bin/env bash
# Unpacks the AARs copied by Maven and runs Debian's aapt (v1) on the app's and the AARs' res/ against
# framework-res (API 29): R classes in target/generated-sources/r, resources in target/resources.ap_.
#   usage: aapt-res.sh <project basedir> <build dir>
set -euo pipefail
base=$1
target=$2
gen=$target/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"

unpack() {  # unpack <dir of .aar files> <dest>
  rm -rf "$2"; mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    mkdir -p "$2/$(basename "$f" .aar)"
    (cd "$2/$(basename "$f" .aar)" && jar xf "$f")
  done
}
unpack "$target/aar-files" "$target/aar"
unpack "$target/test-aar-files" "$target/test-aar"

# AAR res is written for AAPT2: rewrite the forms aapt v1 rejects.
for v in "$target"/aar/*/res/values*/; do
  sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
    "$v"*.xml
done
find "$target"/aar/*/res -path '*/values*' -prune -o -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'

# The first -S wins, so the app's res comes first; each library with resources gets its own R.
res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$target"/aar/*; do
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" \
  -J "$gen" -F "$target/resources.ap_"
