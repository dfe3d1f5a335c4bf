#!/bin/bash
# Build step run by Maven in generate-sources (see pom.xml):
# 1. unpacks each AAR that target/aar holds and puts its classes (classes.jar, libs/*.jar) into target/classes;
# 2. runs Debian's aapt over src/main/res and the AARs' res/, generating the R classes and target/resources.ap_;
# 3. writes the test_config.properties that tells Robolectric where the manifest and resources are.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/aar-unpacked $T/classes/com/android/tools

RES_ARGS=()
PACKAGES=()
# The oldest first: a newer AAR's classes overwrite an older one's of the same name.
for aar in $(ls $T/aar/*.aar | sort -V); do
	name=$(basename "$aar" .aar)
	dir=$T/aar-unpacked/$name
	if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
		rm -rf "$dir"
		unzip -q -o "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
		done
		if [ -d "$dir/res" ]; then
			# aapt v1 does not read <id name="x"/> in values files.
			find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
		fi
	fi
	# support-compat 28 and androidx.core define the same attrs: support-compat's res stays out.
	case "$name" in support-compat-*) continue ;; esac
	if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
		RES_ARGS+=(-S "$dir/res")
		PACKAGES+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
	fi
done
PACKAGES+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar-unpacked/support-compat-*/AndroidManifest.xml | head -1))

EXTRA=com.artifex.mupdflib
for p in "${PACKAGES[@]}"; do
	[ "$p" != android ] && EXTRA="$EXTRA:$p"
done

aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml \
	-I $FRAMEWORK \
	-S src/main/res "${RES_ARGS[@]}" \
	-A src/main/assets \
	-J $T/generated-sources/r \
	-F $T/resources.ap_ \
	--custom-package com.renvorio.eversify.reader.lib \
	--extra-packages "$EXTRA"
# R for com.artifex.mupdfdemo is written by hand (src/main/java); aapt makes none for it.

cat > $T/classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=com.renvorio.eversify.reader.lib
EOF
