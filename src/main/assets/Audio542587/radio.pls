[playlist]
NumberOfEntries=1
File1=http://radio.example.org:8000/stream
Title1=Example Radio
Length1=-1
Version=2
