package com.ralvalor.SafeKey;

parcelable XDJA_SM2_PRIKEY;
