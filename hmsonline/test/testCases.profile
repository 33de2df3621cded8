# Forms test cases of the administrator's Test Server: name=form file[,attachment files]
ACC\ Forms=demoACCForm.xml,demoAttachment1.jpg
Hutt\ Valley\ Form=demoHuttValleyForm.xml
