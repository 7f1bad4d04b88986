package com.ralvalor.SafeKey;

parcelable XDJA_DEVINFO;
