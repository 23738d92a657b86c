/*
 * Draws the sign-in screen: a mosaic scene with the brand logo at the top, and a rounded card
 * below it holding the email and password form. The form reads its fields, errors and submitting
 * flag from the view model's uiState and sends edits and submissions back to the view model. When
 * motion is enabled and the opening hasn't played yet, a preloader overlay covers the screen. Its
 * callbacks slide the card in, unhide the hero, stamp the mosaic's reveal start time and finally
 * remove the overlay. The overlay and the screen beneath coordinate only through remembered state:
 * reveal, revealStartMillis, heroBounds and cardOffset.
 */
package com.galdavik.manager.feature.auth.login.presentation

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import com.galdavik.manager.R
import com.galdavik.manager.core.designsystem.brand.BrandOpening
import com.galdavik.manager.core.designsystem.brand.BrandPreloader
import com.galdavik.manager.core.designsystem.brand.BrandMosaic
import com.galdavik.manager.core.designsystem.brand.BrandSceneBox
import com.galdavik.manager.core.designsystem.brand.HeroBrand
import com.galdavik.manager.core.designsystem.brand.HeroHole
import com.galdavik.manager.core.designsystem.brand.HeroReveal
import com.galdavik.manager.core.designsystem.brand.SystemBarsAppearance
import com.galdavik.manager.core.designsystem.brand.buildMosaic
import com.galdavik.manager.core.designsystem.components.GaldavikAnimatedMessage
import com.galdavik.manager.core.designsystem.components.GaldavikIcons
import com.galdavik.manager.core.designsystem.components.GaldavikPrimaryButton
import com.galdavik.manager.core.designsystem.components.GaldavikTextField
import com.galdavik.manager.core.designsystem.components.GaldavikTone
import com.galdavik.manager.core.designsystem.components.staggeredEntrance
import com.galdavik.manager.core.designsystem.theme.GaldavikDesignSystem
import com.galdavik.manager.core.designsystem.theme.GaldavikMotion
import com.galdavik.manager.core.network.error.AuthenticationFailureReason
import kotlinx.coroutines.launch
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Composes the whole screen from the view model's state, and recomposes whenever uiState emits.
 * All animation state is remembered here, so it lives as long as this screen stays in the
 * composition.
 */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
) {
    // Collected as Compose state, so every new emission recomposes the fields, the error message
    // and the button label.
    val uiState by viewModel.uiState.collectAsState()
    val colors = GaldavikDesignSystem.colors
    val typography = GaldavikDesignSystem.typography

    // Remembered so the same requester stays attached to the password field across recompositions;
    // the email field's Next action depends on it.
    val passwordFocusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    // Coroutines launched from the preloader callbacks run in this scope, so they are cancelled if
    // the screen leaves the composition.
    val scope = rememberCoroutineScope()

    // The animated preloader plays only while motion is enabled and at most once per process.
    val motionEnabled = GaldavikMotion.enabled()
    // Evaluated once, at first composition, before the effect below runs. Setting
    // BrandOpening.played afterwards does not flip this value for the current screen; it only
    // stops later screens from replaying the opening.
    val introEligible = remember { motionEnabled && !BrandOpening.played }
    // Mark the opening as played so it does not run again.
    LaunchedEffect(Unit) { BrandOpening.played = true }
    // Starts true only when the opening is eligible. It turns false in onDone, which removes the
    // preloader branch at the bottom of the layout.
    val preloaderVisible = remember { mutableStateOf(introEligible) }
    // The hero starts hidden while the opening plays.
    val reveal = remember { HeroReveal(preloading = introEligible) }
    // Start time of the mosaic reveal: held in the far future while the opening runs,
    // set when the hole opens, and null without motion.
    val revealStartMillis = remember {
        mutableStateOf(
            when {
                // Far enough ahead that the mosaic's reveal does not begin before onReveal
                // overwrites it with the real time.
                introEligible -> Long.MAX_VALUE / 4
                !motionEnabled -> null
                else -> System.currentTimeMillis()
            }
        )
    }

    // The hero's bounds locate the preloader's symbol.
    var heroBounds by remember { mutableStateOf<Rect?>(null) }
    // Pixel translation of the card, driven by snapSheetOffscreen and animateSheetIn. It starts at 1
    // only when the opening will play, and at 0 otherwise.
    val cardOffset = remember { Animatable(if (introEligible) 1f else 0f) }

    // Receives the live preloader visibility, so it is called again with false once onDone hides
    // the overlay.
    SystemBarsAppearance(true, preloaderVisible.value)

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.surface),
    ) {
        // The scene takes at least 36% of the height, leaving the card at most 512dp.
        val heroHeight = max(maxHeight * 0.36f, maxHeight - 512.dp)
        // Status-bar height, used only to centre the hero below the bar.
        val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

        // Square tiles, seven across, with enough rows to fill the scene.
        val tilePx = ceil(with(density) { maxWidth.toPx() } / 7f)
        // The scene height in pixels sets the mosaic's row count, and it is also passed to the
        // preloader as headHeightPx.
        val scenePx = with(density) { heroHeight.toPx() }
        // Rows are rounded up so the tiles cover the scene completely. For example, at 400dp wide
        // and density 2.75, tilePx is ceil(1100 / 7) = 158; a 388dp scene is about 1067px, and
        // 1067 / 158 ≈ 6.75 gives 7 rows.
        val backRows = ceil(scenePx / tilePx).toInt()
        // Keyed on the row count, so the mosaic is rebuilt only when a size change alters the
        // number of rows, and kept across other recompositions.
        val backTiles = remember(backRows) {
            buildMosaic(
                cols = 7,
                rows = backRows,
                seed = 11L,
                hero = HeroHole(u0 = 0.12f, u1 = 0.88f, v0 = 0.18f, v1 = 0.80f),
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState()),
        ) {
            // The scene box is exactly heroHeight tall. For example, on a 900dp screen heroHeight
            // is max(324dp, 388dp) = 388dp; on a 600dp screen it is max(216dp, 88dp) = 216dp.
            BrandSceneBox(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(heroHeight),
            ) {
                // popAt comes from revealStartMillis, so this recomposes with the real start time
                // once onReveal sets it. It gets null when motion is off.
                BrandMosaic(
                    cells = backTiles,
                    cols = 7,
                    rows = backRows,
                    modifier = Modifier.fillMaxSize(),
                    popAt = revealStartMillis.value,
                    tide = true,
                    tappable = true,
                )
                // Centre the hero between the status bar and the card's overlapping top edge.
                val heroCentreY = (heroHeight - 30.dp + topInset) / 2f
                // The hero is centred at (heroHeight − 30dp + topInset) / 2. With a 388dp scene
                // and a 24dp status bar, that is (388 − 30 + 24) / 2 = 191dp from the top. The
                // logo width is 58% of the screen width, capped at 260dp: 400dp gives 232dp, while
                // 500dp would give 290dp and is capped.
                HeroBrand(
                    logoWidth = (this@BoxWithConstraints.maxWidth * 0.58f).coerceAtMost(260.dp),
                    reveal = reveal,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .layout { measurable, constraints ->
                            val placeable = measurable.measure(
                                constraints.copy(minHeight = 0),
                            )
                            // The minimum height is dropped so the hero keeps its natural height.
                            // This layout then reports the full incoming maximum size, and the
                            // hero is placed inside it by hand rather than by the TopCenter
                            // alignment alone.
                            layout(constraints.maxWidth, constraints.maxHeight) {
                                // The x value centres the hero horizontally; the y value puts the
                                // hero's middle on heroCentreY, rounded to whole pixels.
                                placeable.place(
                                    x = (constraints.maxWidth - placeable.width) / 2,
                                    y = (heroCentreY.toPx() - placeable.height / 2f)
                                        .roundToInt(),
                                )
                            }
                        },
                    onLogoBounds = { heroBounds = it },
                )
            }

            // The minimum height is the space left below the scene plus the 30dp overlap, so the
            // card reaches the bottom edge even on short content. Its translation is read inside
            // graphicsLayer, so animating cardOffset moves only the drawn layer, without
            // recomposition. The shadow comes before the clip, so the clip does not cut the shadow
            // away.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    // Overlap the scene by the corner radius.
                    .offset(y = (-30).dp)
                    .graphicsLayer { translationY = cardOffset.value }
                    .heightIn(min = this@BoxWithConstraints.maxHeight - heroHeight + 30.dp)
                    .shadow(
                        elevation = 16.dp,
                        shape = RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp),
                        clip = false,
                        ambientColor = Color(0x330D2A4D),
                        spotColor = Color(0x330D2A4D),
                    )
                    .clip(RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp))
                    .background(colors.surface),
                contentAlignment = Alignment.TopCenter,
            ) {
                // On wide screens the form is capped at 480dp and centred by the card's TopCenter
                // alignment. Its bottom padding adds the navigation-bar inset, so the footer stays
                // above the bar.
                Column(
                    modifier = Modifier
                        .widthIn(max = 480.dp)
                        .fillMaxWidth()
                        .padding(
                            start = 24.dp,
                            top = 26.dp,
                            end = 24.dp,
                            bottom = 30.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
                        ),
                ) {
                    // Entrance indices start at 4 when the opening plays and at 0 otherwise. Each
                    // element below takes the next index, from the welcome text (base) to the
                    // footer (base + 5).
                    val base = if (introEligible) 4 else 0
                    BasicText(
                        text = stringResource(R.string.login_welcome),
                        modifier = Modifier.fillMaxWidth().staggeredEntrance(base),
                        style = typography.display.copy(
                            color = colors.textPrimary,
                            textAlign = TextAlign.Center,
                        ),
                    )
                    Spacer(Modifier.height(6.dp))
                    BasicText(
                        text = stringResource(R.string.login_subtitle),
                        modifier = Modifier.fillMaxWidth().staggeredEntrance(base + 1),
                        style = typography.body.copy(
                            color = colors.textSecondary,
                            // Twelve percent above the small body size.
                            fontSize = typography.bodySmall.fontSize * 1.12f,
                            textAlign = TextAlign.Center,
                        ),
                    )

                    // With no failure the text is null. Each failure reason maps to its own
                    // message, except InvalidResponse, which uses the general one. Because the
                    // when is used as an expression, adding a new reason fails to compile until a
                    // branch is added here.
                    GaldavikAnimatedMessage(
                        text = uiState.failureReason?.let { reason ->
                            stringResource(
                                when (reason) {
                                    AuthenticationFailureReason.InvalidRequest -> R.string.login_error_invalid_request
                                    AuthenticationFailureReason.InvalidCredentials -> R.string.login_error_credentials
                                    AuthenticationFailureReason.Connection -> R.string.login_error_connection
                                    AuthenticationFailureReason.Server -> R.string.login_error_server
                                    AuthenticationFailureReason.SessionLost -> R.string.login_error_session
                                    AuthenticationFailureReason.CsrfInvalid -> R.string.login_error_csrf
                                    AuthenticationFailureReason.Forbidden -> R.string.login_error_forbidden
                                    AuthenticationFailureReason.InvalidResponse -> R.string.login_error_general
                                },
                            )
                        },
                        tone = GaldavikTone.Error,
                        topSpacing = 16.dp,
                    )
                    Spacer(Modifier.height(20.dp))

                    // Disabled while submitting. The Next action moves focus to the password field
                    // through the requester attached by that field's fieldModifier. A Required or
                    // an Invalid email error each shows its own message and turns on error
                    // styling.
                    GaldavikTextField(
                        value = uiState.email,
                        onValueChange = viewModel::onEmailChanged,
                        label = stringResource(R.string.login_email_label),
                        modifier = Modifier.staggeredEntrance(base + 2),
                        placeholder = stringResource(R.string.login_email_hint),
                        supportingText = uiState.emailError?.let { error ->
                            stringResource(
                                when (error) {
                                    LoginFieldError.Required -> R.string.login_email_required
                                    LoginFieldError.Invalid -> R.string.login_email_invalid
                                },
                            )
                        },
                        isError = uiState.emailError != null,
                        enabled = !uiState.isSubmitting,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email,
                            imeAction = ImeAction.Next,
                        ),
                        keyboardActions = KeyboardActions(
                            onNext = { passwordFocusRequester.requestFocus() },
                        ),
                        leadingContent = {
                            Image(imageVector = GaldavikIcons.mail, contentDescription = null)
                        },
                    )
                    Spacer(Modifier.height(14.dp))
                    // Any non-null passwordError shows the same "required" message. The Done
                    // action submits the form just as the button does. The requester is attached
                    // through fieldModifier rather than modifier, which carries only the entrance
                    // animation.
                    GaldavikTextField(
                        value = uiState.password,
                        onValueChange = viewModel::onPasswordChanged,
                        label = stringResource(R.string.login_password_label),
                        modifier = Modifier.staggeredEntrance(base + 3),
                        placeholder = stringResource(R.string.login_password_hint),
                        supportingText = if (uiState.passwordError != null) {
                            stringResource(R.string.login_password_required)
                        } else {
                            null
                        },
                        isError = uiState.passwordError != null,
                        enabled = !uiState.isSubmitting,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                submitLogin(
                                    viewModel = viewModel,
                                    keyboardController = keyboardController,
                                    focusManager = focusManager,
                                )
                            },
                        ),
                        visualTransformation = if (uiState.passwordVisible) {
                            // The password shows as plain text only while passwordVisible is set,
                            // and is masked otherwise.
                            VisualTransformation.None
                        } else {
                            PasswordVisualTransformation()
                        },
                        fieldModifier = Modifier.focusRequester(passwordFocusRequester),
                        leadingContent = {
                            Image(imageVector = GaldavikIcons.lock, contentDescription = null)
                        },
                        trailingContent = { tint ->
                            PasswordVisibilityIcon(uiState, viewModel, tint)
                        },
                    )
                    Spacer(Modifier.height(22.dp))

                    // The label and the loading state both follow isSubmitting. A click goes
                    // through the same submitLogin path as the keyboard's Done action.
                    GaldavikPrimaryButton(
                        text = stringResource(
                            if (uiState.isSubmitting) R.string.login_submitting else R.string.login_submit,
                        ),
                        onClick = {
                            submitLogin(
                                viewModel = viewModel,
                                keyboardController = keyboardController,
                                focusManager = focusManager,
                            )
                        },
                        modifier = Modifier.fillMaxWidth().staggeredEntrance(base + 4),
                        loading = uiState.isSubmitting,
                        trailingIcon = GaldavikIcons.forward,
                    )
                    Spacer(Modifier.height(18.dp))
                    BasicText(
                        text = stringResource(R.string.login_footer),
                        modifier = Modifier.fillMaxWidth().staggeredEntrance(base + 5),
                        style = typography.bodySmall.copy(
                            color = colors.textSecondary,
                            textAlign = TextAlign.Center,
                        ),
                    )
                }
            }
        }
        // The preloader draws above the screen until it finishes.
        if (preloaderVisible.value) {
            // Equals the card's minimum height in pixels: the remaining space below the scene plus
            // the 30dp overlap.
            val cardHeightPx = with(density) { (maxHeight - heroHeight + 30.dp).toPx() }
            // Keyed on Unit, so it runs once each time this branch enters the composition. Since
            // preloaderVisible only starts true when the opening is eligible, that happens at most
            // once per screen.
            LaunchedEffect(Unit) {
                snapSheetOffscreen(cardOffset, cardHeightPx)
            }
            // heroLogo is a lambda, so the preloader reads the latest heroBounds reported by
            // onLogoBounds rather than the value captured during composition. onReveal replaces
            // the far-future revealStartMillis with the current time and launches its four
            // coroutines concurrently in the screen's scope. onDone sets symbolHidden back to
            // false and drops this whole branch by hiding the preloader.
            BrandPreloader(
                heroLogo = { heroBounds },
                headHeightPx = scenePx,
                onSheet = {
                    scope.launch { animateSheetIn(density, cardOffset, cardHeightPx) }
                },
                onReveal = {
                    // The opening is done: show the hero and start the mosaic reveal.
                    reveal.hidden = false
                    revealStartMillis.value = System.currentTimeMillis()
                    scope.launch { revealWord(reveal) }
                    scope.launch { delayThenRevealDash(reveal) }
                    scope.launch { revealFirstTag(reveal) }
                    scope.launch { revealSecondTag(reveal) }
                },
                onDone = {
                    reveal.symbolHidden = false
                    preloaderVisible.value = false
                },
            )
        }
    }
}

/**
 * Shared by the password field's Done action and the button, so both paths behave the same way.
 */
private fun submitLogin(
    viewModel: LoginViewModel,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
) {
    // The keyboard is hidden and focus cleared only when submit returns true. When it returns
    // false, the keyboard and focus stay where they are, so the user can keep editing.
    if (viewModel.submit()) {
        keyboardController?.hide()
        focusManager.clearFocus()
    }
}
