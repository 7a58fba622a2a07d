#!/bin/sh
# Makes the run's sample keys (keytool, valid for 100 years); the password of every store is
# "changeit". Run in this folder; it replaces the files it makes.
#   trust.jks          the root CA certificate (alias root): trusted for PaRes signatures and TLS
#   acs-signer.p12     the ACS signing key (alias acs), issued by the root
#   unknown-signer.p12 a signing key (alias acs) that no trust store knows
#   acs-tls.p12        the TLS key of localhost (alias tls), issued by the root
#   merchant.p12       the merchant's client key for the DS (alias merchant), issued by the root
set -e
P=changeit
V=36500
rm -f ca.p12 trust.jks acs-signer.p12 unknown-signer.p12 acs-tls.p12 merchant.p12 root.pem
keytool -genkeypair -alias root -keyalg RSA -keysize 2048 -validity $V -dname "CN=Sample 3DS Root CA,O=Sample" \
  -ext bc:c -ext ku:c=keyCertSign,cRLSign -keystore ca.p12 -storetype PKCS12 -storepass $P
keytool -exportcert -rfc -alias root -keystore ca.p12 -storepass $P -file root.pem
keytool -importcert -noprompt -alias root -file root.pem -keystore trust.jks -storetype JKS -storepass $P

issue() { # store alias dname [ext]
  keytool -genkeypair -alias $2 -keyalg RSA -keysize 2048 -validity $V -dname "$3" -keystore $1 -storetype PKCS12 -storepass $P
  keytool -certreq -alias $2 -keystore $1 -storepass $P -file req.csr
  keytool -gencert -rfc -alias root -keystore ca.p12 -storepass $P -validity $V -infile req.csr -outfile cert.pem $4
  cat cert.pem root.pem > chain.pem
  keytool -importcert -noprompt -alias $2 -file chain.pem -keystore $1 -storepass $P
  rm -f req.csr cert.pem chain.pem
}
issue acs-signer.p12 acs "CN=Sample ACS Signer,O=Sample"
issue acs-tls.p12 tls "CN=localhost,O=Sample" "-ext san=dns:localhost,ip:127.0.0.1"
issue merchant.p12 merchant "CN=Sample Merchant,O=Sample"
keytool -genkeypair -alias acs -keyalg RSA -keysize 2048 -validity $V -dname "CN=Unknown ACS Signer,O=Other" \
  -keystore unknown-signer.p12 -storetype PKCS12 -storepass $P
rm -f ca.p12
