/*
 * Shows the Mading announcements tab: a category filter row, a list of article cards, and a detail
 * dialog for the chosen article. Articles and the chosen article come from MainUiState. The screen
 * asks the view model to reload them when it enters composition, and reports taps through
 * selectArticle, which the dialog also calls with null to close. The chosen category is the only
 * local state and is kept with rememberSaveable, so it survives configuration changes. Cards and
 * dialog share the same tag row and meta-line helpers, so a change to either shows in both places.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.MadingArticle
import com.example.ui.theme.AmberWarning
import com.example.ui.theme.CyanInfo
import com.example.ui.theme.MintBright
import com.example.ui.theme.OvertimePurple
import com.example.ui.theme.RoseAlert
import com.example.ui.viewmodel.MainUiState
import com.example.ui.viewmodel.MainViewModel

/**
 * Label of the chip that turns the category filter off; it is also the starting value of the
 * chosen category.
 */
private const val ALL = "Semua"

/** Tab Mading (3): pengumuman resmi dengan filter kategori dan detail artikel. */
@Composable
fun MadingTabScreen(viewModel: MainViewModel, state: MainUiState) {
    // Keyed on Unit, so the reload runs once each time this tab enters composition, not on every
    // recomposition. Leaving the tab and coming back runs it again.
    LaunchedEffect(Unit) { viewModel.refreshMading() }
    var category by rememberSaveable { mutableStateOf(ALL) }
    // Chips keep the order in which categories first appear among the articles, and blank
    // categories get no chip. Articles with a blank category therefore appear only under the all
    // chip. Example: categories HR, blank, IT, HR give the chips Semua, HR, IT.
    val categories = listOf(ALL) + state.madingArticles.map { it.category }.filter { it.isNotBlank() }.distinct()
    // Artikel tersemat di atas; urutan lain mengikuti server.
    val shown = state.madingArticles
        .filter { category == ALL || it.category == category }
        .sortedByDescending { it.isPinned }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A fixed header item, drawn first; it scrolls away with the list.
        item(content = ComposableSingletonsMadingTabScreenKt.madingHeader)
        item {
            // The chips scroll sideways inside one list item, so many categories never push the
            // articles down.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping a chip only changes the local category, and the list is filtered again
                // from state on the next recomposition without calling the view model. Tapping the
                // chosen chip again keeps it chosen.
                items(categories) { c ->
                    FilterChip(
                        selected = c == category,
                        onClick = { category = c },
                        label = { Text(c, fontSize = 11.sp) },
                        shape = RoundedCornerShape(10.dp),
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = MintBright,
                            selectedLabelColor = Color(0xFF042F1A)
                        )
                    )
                }
            }
        }
        // The list is empty both when no articles are loaded and when the chosen category matches
        // none. A saved category that no longer appears after a reload has no chip but still
        // filters, so this message stays until another chip is tapped.
        if (shown.isEmpty()) {
            item(content = ComposableSingletonsMadingTabScreenKt.emptyCategoryMessage)
        } else {
            // Items have no key, so items are matched across updates by position, not by article.
            // The click hands the whole article to selectArticle.
            items(shown) { article -> MadingArticleCard(article) { viewModel.selectArticle(article) } }
        }
        // This item always comes last, after either the articles or the empty message.
        item(content = ComposableSingletonsMadingTabScreenKt.bannerAdItem)
    }

    // The dialog is drawn outside the LazyColumn, so it does not scroll with the list. Both the
    // close button and an outside dismiss call selectArticle(null).
    state.selectedArticle?.let { MadingArticleDialog(it) { viewModel.selectArticle(null) } }
}

/**
 * Matching ignores case because the tag is uppercased first. So "info" maps to cyan, "Urgent" or
 * "penting" to rose, and any other tag, a blank one included, to amber.
 */
private fun priorityColor(tag: String): Color = when (tag.uppercase()) {
    "INFO" -> CyanInfo
    "URGENT", "PENTING" -> RoseAlert
    else -> AmberWarning
}

@Composable
private fun Tag(text: String, color: Color) {
    // A small pill whose background is its own text colour at 16% alpha, so each tag is tinted to
    // match its label.
    Box(
        Modifier.clip(RoundedCornerShape(6.dp)).background(color.copy(alpha = 0.16f))
            .padding(horizontal = 8.dp, vertical = 3.dp)
    ) { Text(text, color = color, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.5.sp) }
}

/**
 * The order is fixed: pin icon and pinned tag, then the priority tag, which is drawn for every
 * article, then the sponsor tag, then the category as plain text when not blank.
 */
@Composable
private fun ArticleTags(article: MadingArticle) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        if (article.isPinned) {
            Icon(Icons.Default.PushPin, "Disematkan", Modifier.size(14.dp), MintBright)
            Tag("DISEMATKAN", MintBright)
        }
        Tag(article.priorityTag.uppercase(), priorityColor(article.priorityTag))
        if (article.isSponsor) Tag("SPONSOR", OvertimePurple)
        if (article.category.isNotBlank()) {
            Text(article.category, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
    }
}

/**
 * Joins date, author and reading time with a middle dot and drops blank parts. The reading-time
 * part always carries its suffix, so it is never dropped. Example: blank dateText and author with
 * readTimeMinutes 0 give "0 mnt baca".
 */
private fun MadingArticle.meta(): String =
    listOf(dateText, author, "$readTimeMinutes mnt baca").filter { it.isNotBlank() }.joinToString(" · ")

@Composable
private fun MadingArticleCard(article: MadingArticle, onClick: () -> Unit) {
    // Pinned articles get a half-transparent mint border instead of the outline colour. clickable
    // comes after clip, so the ripple keeps the rounded shape. It comes before padding, so the
    // whole card, padding included, takes taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(
                1.dp,
                if (article.isPinned) MintBright.copy(alpha = 0.5f) else MaterialTheme.colorScheme.outlineVariant,
                RoundedCornerShape(18.dp)
            )
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        ArticleTags(article)
        Spacer(Modifier.height(8.dp))
        Text(article.title, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // A blank summary is skipped together with its spacer. Otherwise the summary is cut to
        // three lines with an ellipsis, and the dialog shows the full text.
        if (article.summary.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                article.summary, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp,
                maxLines = 3, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(article.meta(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }
}

@Composable
private fun MadingArticleDialog(article: MadingArticle, onDismiss: () -> Unit) {
    // The body is capped at 480 dp and scrolls inside the dialog, so a long article keeps the
    // close button on screen.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Tutup", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold) } },
        title = { Text(article.title, fontWeight = FontWeight.ExtraBold, fontSize = 17.sp) },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                ArticleTags(article)
                Spacer(Modifier.height(6.dp))
                Text(article.meta(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                Spacer(Modifier.height(10.dp))
                // Falls back to the summary when content is blank, so an article with only a
                // summary still shows a body.
                Text(
                    article.content.ifBlank { article.summary },
                    color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, lineHeight = 19.sp,
                )
                // Only the number of images is shown; the images themselves are not drawn here.
                if (article.images.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text("${article.images.size} gambar terlampir", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                }
                // The attachment row appears only when attachmentName is non-null and shows just
                // the name; nothing here opens the file.
                article.attachmentName?.let {
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.AttachFile, null, Modifier.size(14.dp), MintBright)
                        Spacer(Modifier.width(4.dp))
                        Text(it, color = MintBright, fontSize = 12.sp)
                    }
                }
            }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = MaterialTheme.colorScheme.surface,
    )
}
