# HMS system settings read by the SystemProfile stand-in
