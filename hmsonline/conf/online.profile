# ZalnoRen Quantum online profile: loopback hosts, free ports and http schemes for this machine.
system.version=2.0
system.admin.port=18581
system.maxMemory=256m
system.soapServer.run=true
system.fileTransferServer.run=false
system.sg.product.name=SubmissionGateway
system.sg.product.version=1.0

server.scheme=http
server.address=
server.port=18580
server.connectionTimeout=20000
server.acceptCount=10
server.minProcessors=5
server.maxProcessors=75
server.enableLookups=false
server.proxyName=
server.proxyPort=0
server.externalURL=
server.secure.keyStoreFile=httpserver.keystore
server.secure.keyStorePass=changeit
server.secure.keyStoreType=JKS
server.secure.cert.validity=3650

session.timeoutInSeconds=600
session.checkIntervalInSeconds=60
session.maxSessionAllowed=20
limitOneSessionPerUser=false

client.hpac.sa.scheme=http
client.hpac.sa.host=localhost
client.hpac.sa.port=18591
client.hpac.sa.applicationWS.requestPath=/sa/ApplicationWS
client.hpac.sa.enquiryWS.requestPath=/sa/EnquiryWS
client.quantumServerBaseURL=http://localhost:18592
client.soTimeout=30000
client.connectionTimeout=10000
client.connectionPoolTimeOut=300000
client.maxConnectionPerHost=10
client.verifyHostname=true
client.keyStoreFile=httpclient.keystore
client.keyStorePass=changeit
client.trustStoreFile=httpclient.keystore
client.trustStorePass=changeit

hms6.brokerURL=tcp://localhost:18661
hms6.requestQueue=HMS6.REQUEST
hms6.replyTimeout=10000

hpac.sa.template.application=SA_Template_Application.xml
hpac.sa.template.enquiryHistory=SA_Template_Enquiry_History.xml
hpac.sa.template.enquiryReminder=SA_Template_Enquiry_Reminder.xml
hpac.sa.ws-security.sign=false
hpac.sa.ws-security.encrypt=false
hpac.sa.certAlias=hpac
hpac.sa.tracking=HEADER

formsdirector.enabled=false
formsdirector.port=5088
formsdirector.minThreads=1
formsdirector.maxThreads=255
formsdirector.maxIdleTimeout=30000
formsdirector.scavengePeriod=60000
formsdirector.maxFileUploadSize=1300000
formsdirector.maxFormContentSize=2000000
formsdirector.maxTotalCacheSize=10000000
formsdirector.restrictCipher=false
formsdirector.restrictCipherSet=
formsdirector.callback.whitelisting.enabled=false
formsdirector.callback.whitelist=

forms.validation=
forms.requestPath.ACC.1.0.ACC45=/sg/acc
forms.requestPath.HVDHB.1.0.REFERRAL=/sg/huttvalley
forms.schema.ACC.1.0.ACC45=acc45.xsd
FormsCarrier.parameters=trackingFolder=tracking;recipient=SubmissionGateway
