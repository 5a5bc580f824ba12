#!/usr/bin/env bash
# Unpack the AARs that maven-dependency-plugin copied to <build>/aars/{main,test}; put their classes.jar (and libs/*.jar)
# into <build>/classes (main) or <build>/aar-test-classes (test-only AARs, added to surefire's class path); compile src/main/res together with every main AAR's res/ into one
# resource table with Debian's aapt; write R.java for the app package and every library package (same ids) and a
# resources .ap_ that Robolectric loads.
# usage: aapt.sh <basedir> <build dir>
set -euo pipefail
base="$1"; target="$2"
gen="$target/generated-sources/aapt"
out="$target/aapt"
mkdir -p "$gen" "$out" "$target/classes" "$target/aar-test-classes"

unpack() {   # unpack <aar dir> <classes dest>
  local dir="$1" dest="$2" aar d
  shopt -s nullglob
  for aar in "$dir"/*.aar; do
    d="${aar%.aar}"
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/MANIFEST.MF' -d "$dest"
    done
  done
  shopt -u nullglob
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/aar-test-classes"

res_args=(-S "$base/src/main/res")          # app first: the first -S wins
asset_args=()
[ -d "$base/src/main/assets" ] && asset_args+=(-A "$base/src/main/assets")
pkgs=()
for d in "$target"/aars/main/*/; do
  m="$d/AndroidManifest.xml"
  [ -f "$m" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "${d%/}/res"); fi
  if [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ]; then asset_args+=(-A "${d%/}/assets"); fi
done
# A poor man's manifest merge: copy the <application> children of every AAR manifest (Picasso's PicassoProvider,
# Dexter's DexterActivity) into the app manifest, with ${applicationId} set to the app's package.
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
merged="$out/AndroidManifest.xml"
lib_entries="$out/lib-application-entries.xml"
: > "$lib_entries"
for d in "$target"/aars/main/*/; do
  m="$d/AndroidManifest.xml"
  [ -f "$m" ] || continue
  # children of a non-empty <application ...> ... </application>; a self-closing <application .../> has none
  awk '/<application[ >]/ && !/\/>/ { inapp = 1; next } /<\/application>/ { inapp = 0 } inapp' "$m" \
    | sed "s/\${applicationId}/$app_pkg/g" >> "$lib_entries"
done
awk -v f="$lib_entries" '
  /<\/application>/ { while ((getline line < f) > 0) print line; print; next }
  { print }' "$base/src/main/AndroidManifest.xml" > "$merged"

# every library package gets an R with the app's ids (the app refers to com.karumi.dexter.R.id.container)
extra=$(printf '%s\n' "${pkgs[@]}" com.karumi.dexter com.meltevia.nueecore | sort -u | paste -sd:)

set -x
aapt package -f -m --auto-add-overlay \
  -M "$merged" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" "${asset_args[@]}" \
  -J "$gen" --extra-packages "$extra" \
  -F "$out/resources.ap_"
