#!/usr/bin/env bash
# Build step, run by Maven in generate-sources: unpacks each AAR that Maven copied to target/aars,
# puts its classes.jar on the class path (target/classes), compiles its res/ with Debian's aapt2
# and links them all with the manifest into target/app.ap_ (Robolectric's resource table), writing
# an R class for each package to target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar res generated-sources/r
mkdir -p aar res classes generated-sources/r
links=() packages=()
for a in aars/*.aar; do
  name=$(basename "$a" .aar)
  mkdir -p "aar/$name"
  (cd "aar/$name" && jar xf "../../$a")
  [ -f "aar/$name/classes.jar" ] && (cd classes && jar xf "../aar/$name/classes.jar")
  if [ -d "aar/$name/res" ] && [ -n "$(ls -A "aar/$name/res")" ]; then
    aapt2 compile --dir "aar/$name/res" -o "res/$name.zip"
    links+=(-R "res/$name.zip")
    packages+=("$(grep -o 'package="[^"]*"' "aar/$name/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
  --manifest ../src/main/AndroidManifest.xml "${links[@]}" --auto-add-overlay \
  --extra-packages "$extra" --java generated-sources/r -o app.ap_
