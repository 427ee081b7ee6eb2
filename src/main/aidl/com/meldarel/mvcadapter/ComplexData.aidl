package com.meldarel.mvcadapter;

parcelable ComplexData;
