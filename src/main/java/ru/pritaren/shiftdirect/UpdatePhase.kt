/*
 * Lists the seven update phases; TestUpdateState starts at Idle by default.
 */
package ru.pritaren.shiftdirect

enum class UpdatePhase { Idle, Checking, Current, Available, Downloading, Ready, Error }
