package com.elratia.androiduserstorage;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class id {
        public static final int confirmButton=0x7f0b005b;
        public static final int logoutButton=0x7f0b006a;
        public static final int messageTextView=0x7f0b0069;
    }
    public static final class layout {
        public static final int activity_confirm_shared_login=0x7f04001c;
    }
}
