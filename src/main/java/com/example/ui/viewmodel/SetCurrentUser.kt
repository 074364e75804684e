/*
 * Sets _currentUser directly; passing null clears the current user.
 */
package com.example.ui.viewmodel

import com.example.data.model.User

fun AppViewModel.setCurrentUser(user: User?) {
    _currentUser.value = user
}
