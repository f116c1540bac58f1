#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that target/aars holds, puts their classes into
# target/classes, packages src/main/res with the AARs' res through Debian's aapt into
# target/resources.ap_ with R classes for the AAR packages (the app's own R.java is hand-written and
# stays), and tells Robolectric where the resources are.  $1: framework-res.apk for aapt's -I.
set -e
T=target; G=$T/generated-sources/aapt
rm -rf $G; mkdir -p $G $T/classes $T/assets $T/test-classes/com/android/tools
res=; pk=
for f in $T/aars/*.aar; do
  a=${f%.aar}; rm -rf $a; mkdir -p $a; unzip -qo $f -d $a
  if [ -f $a/classes.jar ]; then unzip -qo $a/classes.jar -x 'META-INF/*' -d $T/classes; fi
  if [ -d $a/res ]; then
    res="$res -S $a/res"
    pk="$pk:$(grep -o 'package="[^"]*"' $a/AndroidManifest.xml | head -1 | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages ${pk#:} -I "$1" -M src/main/AndroidManifest.xml \
  -S src/main/res $res -J $G -F $T/resources.ap_
rm -f $G/com/zalsaro/ledger/R.java
P=$(pwd)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
  $P/$T/resources.ap_ $P/src/main/AndroidManifest.xml $P/$T/assets > $T/test-classes/com/android/tools/test_config.properties
