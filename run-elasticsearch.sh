#!/bin/sh
# Builds the plug-in, installs it into Elasticsearch 2.4.6 under target/ and runs that in the foreground.
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package org.apache.maven.plugins:maven-dependency-plugin:3.8.1:unpack \
    -Dartifact=org.elasticsearch.distribution.zip:elasticsearch:2.4.6:zip -DoutputDirectory=target
ES=target/elasticsearch-2.4.6
sh $ES/bin/plugin remove hg-content-analyzer-plugin >/dev/null || true
sh $ES/bin/plugin install "file://$PWD/target/hg-content-analyzer-plugin-1.0.0.zip"
[ "$(id -u)" = 0 ] && ROOT=-Des.insecure.allow.root=true
ES_GC_OPTS=-XX:+UseSerialGC exec sh $ES/bin/elasticsearch -Des.network.host=127.0.0.1 $ROOT "$@"
