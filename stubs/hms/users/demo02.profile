# An HMS user of the stand-in user store
user.name=Demo Two
user.passphrase=demo02pass
messaging.mailbox=demo02
