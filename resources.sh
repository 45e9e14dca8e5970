#!/usr/bin/env bash
# Build step run by Maven: unpacks the AARs that copy-dependencies put in target/aar, puts their
# classes in target/classes, and compiles their res with Capacitor's into target/app.apk and R.java.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
res=() packages=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  # The repo keeps androidx.viewpager's R itself.
  if [ "$package" != androidx.viewpager ]; then packages+=("$package"); fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
# Debian's aapt reads no <id name=".."/>, and its framework-res (API 29) has no android:lStar.
find target/aar -path '*/res/values*' -name '*.xml' \
  -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
rm -rf target/generated-sources/r && mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S "$cap/res" "${res[@]}" -A "$cap/assets" \
  -F target/app.apk -J target/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# androidx.core still reads the dropped attribute's index when it inflates a colour state list.
find target/generated-sources/r -name R.java -exec sed -i -E \
  's/^(\s*public static final int )ColorStateListItem_lStar = ([0-9]+);/&\n\1ColorStateListItem_android_lStar = \2;/' {} +
