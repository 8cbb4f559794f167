#!/usr/bin/env bash
# Run by Maven before compiling. Maven puts no AAR on a class path: this unpacks those it copied to target/aar
# beside our classes, links all res with aapt, writes the libraries' R and gathers the assets.
# $1 is Capacitor Android's src/main, the pom's ${cap}.
set -euo pipefail
cap=$1
cd target/aar
for f in *.aar; do
  unzip -qo "$f" -d "${f%.aar}"
  unzip -qo "${f%.aar}/classes.jar" -d ../classes
done
# aapt 1 knows neither <id name=> nor android:lStar.
sed -i 's/<id name=/<item type="id" name=/g; /android:lStar/d' */res/values*/*.xml
cd ../..
mkdir -p target/gen target/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $cap/res $(printf -- '-S %s ' target/aar/*/res) -F target/app.apk -J target/gen \
  --custom-package com.getcapacitor.android \
  --extra-packages "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' target/aar/*/AndroidManifest.xml | paste -sd:)"
cp -r src/main/assets/. $cap/assets/native-bridge.js target/assets/
