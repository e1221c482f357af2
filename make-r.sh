#!/bin/bash
# Opens the AARs that Maven copied to target/aar, puts their classes where compile (main) and
# tests (test) see them, and makes R and target/resources.ap_ with Debian's aapt.
set -e
cd "$(dirname "$0")"
res=()
packages=()
for scope in compile test; do
	classes=target/classes
	[ $scope = test ] && classes=target/test-classes
	mkdir -p $classes
	for aar in target/aar/$scope/*.aar; do
		[ -e "$aar" ] || continue
		dir=${aar%.aar}
		rm -rf "$dir"
		unzip -qo "$aar" -d "$dir"
		for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
			[ -e "$jar" ] && unzip -qo "$jar" -d $classes
		done
		[ -d "$dir/res" ] && res+=(-S "$dir/res")
		if [ -s "$dir/R.txt" ]; then
			packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
		fi
	done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
	-I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/generated-sources/r -F target/resources.ap_
