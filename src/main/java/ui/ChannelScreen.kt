package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState

import data.ChannelBuffer
import data.ChannelUser
import data.WindowDisplaySettings

import irc.parseMircToAnnotatedString

import kotlinx.coroutines.launch

import java.text.SimpleDateFormat

/**
 * A channel window's whole content: its own title bar (the window is undecorated), the topic, the
 * message list with an optional user list, an optional settings panel and the input line.
 */
@Composable
fun ChannelScreen(
    window: FrameWindowScope,
    windowState: WindowState,
    onCloseSelf: () -> Unit,
    title: String,
    buffer: ChannelBuffer,
    displaySettings: WindowDisplaySettings,
    ownNick: String,
    onSend: (String) -> Unit,
    onKick: (String) -> Unit,
    onBan: (String) -> Unit,
    onOp: (String) -> Unit,
    onDeop: (String) -> Unit,
    onAlpha: (Float) -> Unit,
    onTextColor: (Int) -> Unit,
    onFontSize: (Float) -> Unit,
    onShowUserList: (Boolean) -> Unit,
    onNickColors: (Boolean) -> Unit,
    onMentionColor: (Int) -> Unit,
    onShowImagePreviews: (Boolean) -> Unit,
) {
    // An unknown index falls back to white.
    val textColor = mircSwatches.firstOrNull { it.first == displaySettings.textColorMircIndex }?.second ?: Color.White
    // Created once per screen, not on every recomposition.
    val timeFormat = remember { SimpleDateFormat("HH:mm:ss") }
    val scope = rememberCoroutineScope()

    val listState = rememberLazyListState()
    // Shared by the two collectors below, and true at first.
    val stickToBottom = remember { mutableStateOf(true) }
    // Both effects are keyed on listState, so they start once and restart only when that state
    // object changes.
    LaunchedEffect(listState) {
        snapshotFlow(ChannelScreenChannelScreenClosure1x1x1(listState)).collect(ChannelScreenChannelScreenClosure1x1x2(stickToBottom))
    }
    LaunchedEffect(listState) {
        snapshotFlow(ChannelScreenChannelScreenClosure2x1x1(listState)).collect(ChannelScreenChannelScreenClosure2x1x2(listState, stickToBottom))
    }

    val input = remember { mutableStateOf(TextFieldValue("")) }
    val inputFocusRequester = remember { FocusRequester() }
    // Holds the last completion, so the next Tab can tell whether to cycle or start over.
    val tabCompletion = remember { mutableStateOf<TabCompletionState?>(null) }
    // The user whose context menu is open; null means no menu is open.
    val contextMenuUser = remember { mutableStateOf<ChannelUser?>(null) }
    val showSettings = remember { mutableStateOf(false) }

    // mIRC colour picker state: taps set the foreground until "Background" switches them to the
    // background.
    val showColorPicker = remember { mutableStateOf(false) }
    val pickingBg = remember { mutableStateOf(false) }
    val selectedFg = remember { mutableStateOf<Int?>(null) }
    val selectedBg = remember { mutableStateOf<Int?>(null) }

    // Rows are keyed by nick, and a JOIN appends without checking, so a nick listed twice (say,
    // after a reconnect) is shown once.
    val users = buffer.users.distinctBy { it.nick }
    val send = {
        val text = input.value.text
        // Blank input is neither sent nor cleared.
        if (text.isNotBlank()) {
            onSend(text)
            // Cleared only after onSend has received the text.
            input.value = TextFieldValue("")
        }
    }
    // Inserts "\u0003FF" or "\u0003FF,BB" at the cursor and closes the picker.
    val onPick: (Int, Int?) -> Unit = { fg, bg ->
        val code = "\u0003" + fg.toString().padStart(2, '0') + (bg?.let { "," + it.toString().padStart(2, '0') } ?: "")
        input.value = input.value.insertAtCursor(code)
        showColorPicker.value = false
        inputFocusRequester.requestFocus()
    }

    // The whole window is black at the chosen opacity, from 0 (clear) to 1 (opaque).
    Column(Modifier.fillMaxSize().background(Color.Black.copy(alpha = displaySettings.backgroundAlpha))) {
        // Title bar: only the title area drags the window, so the buttons keep their clicks. The
        // icon classes are called from lambdas, since a class implementing @Composable () -> Unit
        // gets no working bridge for being invoked as a function value.
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the drag area all the width the four 28 dp buttons leave.
            window.WindowDraggableArea(Modifier.weight(1f)) {
                Text(
                    title,
                    color = textColor,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(vertical = 6.dp),
                )
            }
            IconButton(
                onClick = ChannelScreenChannelScreenClosure5x1x1x1x1x1x1(onShowUserList, displaySettings),
                modifier = Modifier.size(28.dp),
            ) { ChannelScreenChannelScreenClosure5x1x1x1x1x2(textColor)() }
            IconButton(
                onClick = ChannelScreenChannelScreenClosure5x1x1x1x1x3x1(showSettings),
                modifier = Modifier.size(28.dp),
            ) { ChannelScreenChannelScreenClosure5x1x1x1x1x4(textColor)() }
            IconButton(
                onClick = ChannelScreenChannelScreenClosure5x1x1x1x1x5(windowState),
                modifier = Modifier.size(28.dp),
            ) { ChannelScreenChannelScreenClosure5x1x1x1x1x6(textColor)() }
            IconButton(
                onClick = onCloseSelf,
                modifier = Modifier.size(28.dp),
            ) { ChannelScreenChannelScreenClosure5x1x1x1x1x7(textColor)() }
        }

        // A blank topic takes no space at all. A long topic is cut at two lines.
        if (buffer.topic.isNotBlank()) {
            Text(
                parseMircToAnnotatedString(buffer.topic, textColor),
                fontSize = displaySettings.fontSize.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }

        // weight(1f) fills the space between the topic and the input row. The Box lets the
        // settings panel lie over the messages.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Row(Modifier.fillMaxSize()) {
                // Newest message first at the bottom, so the list grows upwards.
                LazyColumn(
                    state = listState,
                    reverseLayout = true,
                    modifier = Modifier.weight(1f).fillMaxHeight().padding(horizontal = 8.dp),
                    content = ChannelScreenChannelScreenClosure5x1x2x1x1x1(
                        // Lines are appended on the IO dispatcher and can land out of arrival order;
                        // time, then seq, puts them back.
                        buffer.messages.sortedWith(compareBy({ it.timestampMillis }, { it.seq })).asReversed(),
                        timeFormat,
                        textColor,
                        displaySettings,
                        ownNick,
                    ),
                )
                if (displaySettings.showUserList) {
                    LazyColumn(Modifier.width(140.dp).fillMaxHeight().padding(horizontal = 6.dp)) {
                        // Lazy list keys must be unique, and a duplicate key fails at run time.
                        // This is why users is de-duplicated by nick above.
                        items(
                            users.size,
                            key = ChannelScreenChannelScreenInvokeInlinedItemsDefaultClosure5x1x2x2x2({ (it as ChannelUser).nick }, users),
                            contentType = ChannelScreenChannelScreenInvokeInlinedItemsDefaultClosure5x1x2x2x3(
                                ChannelScreenChannelScreenInvokeInlinedItemsDefaultClosure5x1x2x2x1,
                                users,
                            ),
                        ) { index ->
                            val user = users[index]
                            ChannelScreenItemContent(users, index, displaySettings, textColor, contextMenuUser, inputFocusRequester, input)
                            // The context menu opens under the row of the user chosen by a long press;
                            // each action closes it first.
                            DropdownMenu(
                                expanded = contextMenuUser.value == user,
                                onDismissRequest = { contextMenuUser.value = null },
                            ) {
                                // The actions act on the captured user, so the menu can be closed
                                // before the action runs.
                                DropdownMenuItem(text = { Text("Message") }, onClick = {
                                    contextMenuUser.value = null
                                    ChannelScreenChannelScreenClosure5x1x2x2x1x2x1(user, inputFocusRequester, input)()
                                })
                                // Kick and Ban pass only the nick; each callback decides what to
                                // send.
                                DropdownMenuItem(text = { Text("Kick") }, onClick = { contextMenuUser.value = null; onKick(user.nick) })
                                DropdownMenuItem(text = { Text("Ban") }, onClick = { contextMenuUser.value = null; onBan(user.nick) })
                                DropdownMenuItem(text = { Text("Op") }, onClick = { contextMenuUser.value = null; onOp(user.nick) })
                                DropdownMenuItem(text = { Text("Deop") }, onClick = { contextMenuUser.value = null; onDeop(user.nick) })
                            }
                        }
                    }
                }
            }
            // Drawn after the Row inside the Box, so it sits on top at the top-right corner.
            if (showSettings.value) {
                SettingsPanel(
                    displaySettings,
                    textColor,
                    onAlpha,
                    onTextColor,
                    onFontSize,
                    onShowUserList,
                    onNickColors,
                    onMentionColor,
                    onShowImagePreviews,
                    Modifier.align(Alignment.TopEnd),
                )
            }
        }

        if (showColorPicker.value) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                // Both the chosen foreground and the chosen background show as selected.
                SwatchRow(mircSwatches, setOfNotNull(selectedFg.value, selectedBg.value), MircSwatchSelect(pickingBg, selectedBg, selectedFg))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (pickingBg.value) "Picking background" else "Picking foreground", color = textColor, fontSize = 12.sp)
                    TextButton(onClick = MircPickBackground(pickingBg)) { Text("Background") }
                    TextButton(onClick = MircPickConfirm(onPick, selectedFg, selectedBg)) { Text("Insert") }
                }
            }
        }

        Row(Modifier.fillMaxWidth().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Resets on closing as well as opening, so a closed picker keeps no half-made choice.
            TextButton(onClick = {
                // Each opening starts a fresh pick with the foreground.
                pickingBg.value = false
                selectedFg.value = null
                selectedBg.value = null
                showColorPicker.value = !showColorPicker.value
            }) { Text("Colour") }
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it },
                singleLine = true,
                textStyle = TextStyle(color = textColor, fontSize = displaySettings.fontSize.sp, fontFamily = FontFamily.Monospace),
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(inputFocusRequester)
                    .onPreviewKeyEvent { event ->
                        val keyDown = event.type == KeyEventType.KeyDown
                        when {
                            // Enter and Tab are swallowed on every event type, so neither reaches
                            // the field nor moves the focus.
                            event.key == Key.Enter || event.key == Key.NumPadEnter -> {
                                // Sends on KeyDown only; the KeyUp of the same press is swallowed
                                // without sending.
                                if (keyDown) send()
                                true
                            }
                            event.key == Key.Tab -> {
                                if (keyDown) {
                                    // When there is nothing to complete, the input is unchanged
                                    // but the Tab is still swallowed.
                                    completeNick(input.value, users.map { it.nick }, tabCompletion.value)?.let {
                                        tabCompletion.value = it
                                        // The cursor goes right after the completion. The next Tab
                                        // compares against exactly this text and cursor.
                                        input.value = TextFieldValue(it.textAfter, TextRange(it.cursorAfter))
                                    }
                                }
                                true
                            }
                            // Returning true stops the field's own paste, so the text is not
                            // inserted twice. The clipboard text is inserted at the cursor as it
                            // stands when the read finishes, and a null read inserts nothing.
                            keyDown && ((event.isCtrlPressed && event.key == Key.V) || (event.isShiftPressed && event.key == Key.Insert)) -> {
                                scope.launch {
                                    val pasted = readPastedText() ?: return@launch
                                    input.value = input.value.insertAtCursor(pasted)
                                }
                                true
                            }
                            else -> false
                        }
                    },
            )
            // Same lambda as Enter, so blank input is ignored here as well.
            TextButton(onClick = send) { Text("Send") }
        }
    }
}

// Settings overlay; clicks on its empty parts are swallowed so they do not reach the messages below.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SettingsPanel(
    displaySettings: WindowDisplaySettings,
    textColor: Color,
    onAlpha: (Float) -> Unit,
    onTextColor: (Int) -> Unit,
    onFontSize: (Float) -> Unit,
    onShowUserList: (Boolean) -> Unit,
    onNickColors: (Boolean) -> Unit,
    onMentionColor: (Int) -> Unit,
    onShowImagePreviews: (Boolean) -> Unit,
    modifier: Modifier,
) {
    Column(
        modifier
            .width(300.dp)
            .background(Color(0xF0202020))
            .clickable(remember { MutableInteractionSource() }, indication = null, onClick = EmptyClick)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("Background opacity", color = textColor, fontSize = 12.sp)
        Slider(value = displaySettings.backgroundAlpha, onValueChange = onAlpha, valueRange = 0f..1f)
        Text("Text colour", color = textColor, fontSize = 12.sp)
        SwatchRow(mircSwatches.map { (i, c) -> i to FlowSwatchIdentity(c) }, setOf(displaySettings.textColorMircIndex), onTextColor)
        // The shown size is truncated to a whole number.
        Text("Font size: ${displaySettings.fontSize.toInt()}", color = textColor, fontSize = 12.sp)
        // Whole sizes only: 13 steps between 10 and 24.
        Slider(value = displaySettings.fontSize, onValueChange = onFontSize, valueRange = 10f..24f, steps = 13)
        CheckboxRow("Show user list", displaySettings.showUserList, textColor, onShowUserList)
        CheckboxRow("Nick colours", displaySettings.nickColorsEnabled, textColor, onNickColors)
        CheckboxRow("Image previews", displaySettings.showImagePreviews, textColor, onShowImagePreviews)
        Text("Mention colour", color = textColor, fontSize = 12.sp)
        // Swatches are shown dimmed, as the highlight will look; the panel stays open after a pick.
        SwatchRow(
            mircSwatches.map { (i, c) -> i to MentionSwatchDimmer(c) },
            emptySet(),
            MentionSwatchPicked(onMentionColor, EmptyClick),
        )
    }
}

@Composable
private fun CheckboxRow(label: String, checked: Boolean, textColor: Color, onChange: (Boolean) -> Unit) {
    // Only the checkbox toggles; clicking the label does nothing.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(label, color = textColor, fontSize = 12.sp)
    }
}

// Colour swatches by mIRC index; selected ones get a white border, a click reports the index.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SwatchRow(swatches: List<Pair<Int, Color>>, selected: Set<Int>, onClick: (Int) -> Unit) {
    // Swatches wrap onto more rows when the width runs out.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        for ((index, color) in swatches) {
            Box(
                Modifier
                    .size(16.dp)
                    .background(color)
                    .border(1.dp, if (index in selected) Color.White else Color.Gray)
                    .clickable { onClick(index) },
            )
        }
    }
}

// Replaces the selection (an empty one is just the cursor) with text and puts the cursor after it.
private fun TextFieldValue.insertAtCursor(inserted: String): TextFieldValue =
    TextFieldValue(text.replaceRange(selection.min, selection.max, inserted), TextRange(selection.min + inserted.length))

/**
 * Tab completion against nicks. A Tab while the text and cursor are still as the last completion
 * left them moves on to the next match (wrapping round); any other Tab starts afresh from the word
 * before the cursor, matching nicks by prefix ignoring case. A nick at the start of the line gets
 * ": " after it, elsewhere " ". Null when there is nothing to complete.
 */
private fun completeNick(value: TextFieldValue, nicks: List<String>, last: TabCompletionState?): TabCompletionState? {
    val text = value.text
    val cursor = value.selection.start
    val state = if (last != null && last.textAfter == text && last.cursorAfter == cursor) {
        // Cycling wraps: with 3 matches, index 2 goes back to 0.
        last.copy(index = (last.index + 1) % last.matches.size)
    } else {
        // With the cursor at 0, lastIndexOf(' ', -1) is -1, so wordStart is 0. For "hi bo" with
        // the cursor at 5, the space is at 2, so wordStart is 3 and the prefix is "bo".
        val wordStart = text.lastIndexOf(' ', cursor - 1) + 1
        val prefix = text.substring(wordStart, cursor)
        val matches = nicks.filter { it.startsWith(prefix, ignoreCase = true) }
        // An empty prefix, with the cursor at the start or just after a space, completes nothing
        // even though every nick would match.
        if (prefix.isEmpty() || matches.isEmpty()) return null
        // Starts at the first match; textAfter and cursorAfter are replaced just below.
        TabCompletionState(wordStart, matches, 0, text, cursor)
    }
    // The text from wordStart to the cursor (the typed word, or the previous completion) is replaced.
    val completed = state.matches[state.index] + if (state.wordStart == 0) ": " else " "
    // When cycling, the cursor sits after the previous completion, so that completion and its
    // suffix are replaced. For example, "bo" at line start becomes "Bob: ".
    val newText = text.substring(0, state.wordStart) + completed + text.substring(cursor)
    // For "Bob: " at line start, cursorAfter is 0 + 5 = 5.
    return state.copy(textAfter = newText, cursorAfter = state.wordStart + completed.length)
}
