package com.quaretix.learning.download;

parcelable DownLoadInfo;
