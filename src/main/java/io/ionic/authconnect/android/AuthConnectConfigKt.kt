package io.ionic.authconnect.android
