// Stands in for the maker's scene type (com.ss.sdk.entity.SceneType). Plain stand-in: the scene the app tells apart.
package com.ss.sdk.entity

enum class SceneType { POWER_CONNECTED }
