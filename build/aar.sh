#!/usr/bin/env bash
# Puts the AARs that dependency:copy-dependencies left in target/aars on the class path (compile
# scope into target/classes, test scope into target/test-classes) and makes R for the app and for
# every library package with Debian's aapt. Run by the build from the project folder.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aar
res=(-S src/main/res)
pkgs=()
for aar in target/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir=$out/$scope/$(basename "$aar" .aar)
  classes=target/classes
  [ "$scope" = test ] && classes=target/test-classes
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" "$classes"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    rm -f "$classes/META-INF/MANIFEST.MF"
  fi
  [ "$scope" = test ] && continue
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
ap=target/aapt/resources.ap_
if [ -f "$ap" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer "$ap" | head -n 1)" ]; then
  exit 0
fi
mkdir -p target/aapt target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J target/generated-sources/r -F "$ap"
