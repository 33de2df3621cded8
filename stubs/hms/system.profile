# HMS system settings read by the SystemProfile stand-in
# The HMS HTTPS key and trust stores (paths under hms.home), read by HttpSenderUtils
https.keyStoreFile=../../hmsonline/certs/httpclient.keystore
https.keyStorePass=changeit
https.trustStoreFile=../../hmsonline/certs/httpclient.keystore
https.trustStorePass=changeit
