package com.jallevel.photon.installer

import androidx.core.content.FileProvider

/** FileProvider subclass for the installer plugin. */
class UpdateFileProvider : FileProvider()
