<!DOCTYPE html>
<html lang="en"><head><meta charset="utf-8"><title>News</title></head>
<body><h1>News</h1><p>The new jellyfish tank opens this summer.</p></body></html>
