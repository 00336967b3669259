/*
 * Immutable article record whose images property merges the two image fields: a non-empty
 * imageUrls wins, otherwise a non-blank imageUrl gives a one-item list.
 */
package com.example.model

data class MadingArticle(
    val id: String,
    val title: String,
    val summary: String,
    val content: String,
    val category: String,
    val dateText: String,
    val author: String,
    val isPinned: Boolean = false,
    val priorityTag: String = "INFO",
    val readTimeMinutes: Int = 2,
    val attachmentName: String? = null,
    val imageUrl: String? = null,
    val imageUrls: List<String> = emptyList(),
    val isSponsor: Boolean = false
) {
    // Falls back to the single imageUrl when imageUrls is empty
    val images: List<String>
        get() = if (imageUrls.isEmpty()) {
            // A null or blank imageUrl yields an empty list, never a list holding a blank entry.
            listOfNotNull(imageUrl?.takeIf { it.isNotBlank() })
        } else {
            imageUrls
        }
}
