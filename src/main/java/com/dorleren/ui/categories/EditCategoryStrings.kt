package com.dorleren.ui.categories

// Texts of the common category editor; the personal twin (EditPersonalCategoryScreen) uses the same.
internal const val EDIT_DELETE_CONFIRM_TITLE = "Supprimer la catégorie ?"
internal const val EDIT_NEW_GROUP_DIALOG_TITLE = "Nouveau groupe"
internal const val EDIT_FIELD_GROUP_NAME = "Nom"
internal const val EDIT_BTN_CREATE = "Créer"
internal const val EDIT_FIELD_NAME = "Nom"
internal const val BTN_SAVE = "Enregistrer"
internal const val EDIT_BTN_DELETE = "Supprimer"
