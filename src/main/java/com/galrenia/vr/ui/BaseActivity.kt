package com.galrenia.vr.ui

import androidx.appcompat.app.AppCompatActivity

/** 所有页面的基类。 */
open class BaseActivity : AppCompatActivity()
