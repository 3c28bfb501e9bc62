package com.belvetec.ang.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R

private val MatrixBlack = Color(0xFF020705)
private val MatrixGreen = Color(0xFF68FF7A)
private val MatrixWhite = Color(0xFFF2F7F3)
private val TerminalFont = FontFamily.Monospace

/**
 * Footer row showing the selected server. Tapping it expands the server list only while
 * serverSelectionEnabled is true. With no selected server it stays tappable regardless.
 */
@Composable
private fun ConnectionFooter(
  isRunning: Boolean,
  selectedServer: ServerRowUiModel?,
  otherServers: List<ServerRowUiModel>,
  expanded: Boolean,
  serverSelectionEnabled: Boolean,
  onExpand: () -> Unit,
  onSelectServer: (String) -> Unit,
  onAddConnection: () -> Unit,
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 22.dp, vertical = 6.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // The list is drawn above the footer row, and only when expanded and non-empty, so expanding
    // with no other servers shows nothing.
    if (expanded && otherServers.isNotEmpty()) {
      Surface(
        modifier = Modifier
          .fillMaxWidth()
          .padding(bottom = 6.dp),
        shape = RoundedCornerShape(14.dp),
        color = MatrixBlack.copy(alpha = 0.96f),
        border = BorderStroke(0.7.dp, MatrixGreen.copy(alpha = 0.34f)),
      ) {
        Column(modifier = Modifier.padding(6.dp)) {
          // Only the first four other servers are listed; any beyond that are not reachable from
          // this list. Each click handler is remembered per callback and row, so it is rebuilt
          // only when one of them changes.
          otherServers.take(4).forEach { row ->
            val selectServer = remember(onSelectServer, row) {
              { onSelectServer(row.guid) }
            }
            Text(
              text = row.friendlyLocationName(),
              modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable(role = Role.RadioButton, onClick = selectServer)
                .padding(12.dp),
              color = MatrixWhite,
              fontFamily = TerminalFont,
            )
          }
        }
      }
    }
    // Without a selected server the row opens the add-connection flow instead of the server list.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .height(44.dp)
        .clip(RoundedCornerShape(13.dp))
        .background(MatrixWhite.copy(alpha = 0.07f))
        .clickable(
          enabled = selectedServer == null || serverSelectionEnabled,
          role = Role.Button,
          onClick = if (selectedServer == null) onAddConnection else onExpand,
        )
        .padding(horizontal = 13.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The status dot is green only while running and dimmed white otherwise.
      Box(
        modifier = Modifier
          .size(7.dp)
          .clip(CircleShape)
          .background(if (isRunning) MatrixGreen else MatrixWhite.copy(alpha = 0.38f)),
      )
      // weight(1f) gives the label the width left after the dot. Long names are cut to one
      // ellipsized line.
      Text(
        text = selectedServer?.friendlyLocationName() ?: stringResource(R.string.shift_empty_action),
        modifier = Modifier
          .weight(1f)
          .padding(start = 9.dp),
        color = MatrixWhite,
        fontWeight = FontWeight.Bold,
        fontFamily = TerminalFont,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
    }
  }
}
