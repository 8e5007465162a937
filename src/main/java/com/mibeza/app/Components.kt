package com.mibeza.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** Screen-wide states and small pieces shared by the tabs. */

@Composable
fun LoadingState(message: String = "Loading") {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CircularProgressIndicator(color = rnPrimaryBlue)
        Text(message, color = textMuted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun ErrorState(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(message, color = rnError, style = MaterialTheme.typography.bodyMedium)
        Button(onClick = onRetry) { Text("Retry") }
    }
}

/** A smaller error line for one section of a list, with its own retry. */
@Composable
fun InlineErrorState(message: String, onRetry: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(message, color = rnError, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        TextButton(onClick = onRetry) { Text("Retry") }
    }
}

@Composable
fun EmptyState(title: String, body: String) {
    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, rnBorder, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = rnCard),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, color = rnText, fontWeight = FontWeight.SemiBold)
            Text(body, color = textMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun SectionHeader(title: String, subtitle: String) {
    Column {
        SectionTitle(title)
        Text(subtitle, color = textMuted, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
fun SectionTitle(text: String) {
    Text(text, color = rnText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
}

/** The token's image, over the symbol's first letter that shows while it loads or when there is none. */
@Composable
fun Avatar(imageUri: String?, symbol: String) {
    Box(
        modifier = Modifier.size(32.dp).clip(CircleShape).background(rnInputBg),
        contentAlignment = Alignment.Center,
    ) {
        Text(symbol.take(1).uppercase(), color = rnText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        if (imageUri != null) {
            AsyncImage(model = imageUri, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}
