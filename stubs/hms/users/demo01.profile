# An HMS user of the stand-in user store
user.name=Demo One
user.passphrase=demo01pass
messaging.mailbox=demo01@hms.local
