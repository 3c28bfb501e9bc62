package com.belvetec.ang.ui.base

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/** Base of the app's view models: they reach the application through [getApplication]. */
open class BaseViewModel(application: Application) : AndroidViewModel(application)
