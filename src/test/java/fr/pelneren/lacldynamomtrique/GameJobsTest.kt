/*
 * Drives the game through Robolectric: each test launches MainActivity, reads texts and click
 * actions from the Compose semantics tree, and checks both GameViewModel fields and the
 * DataStore-backed best score and bolt count. Time moves only through advance, which steps the
 * main looper in 16 ms frames and sleeps briefly so DataStore's threads progress. await repeats
 * advance until a condition holds. Stored values are read only after an empty edit has waited out
 * every queued write, and the After hook clears the store. launch must run first, since vm reads
 * the lateinit app.
 */
package fr.pelneren.lacldynamomtrique

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import fr.pelneren.lacldynamomtrique.data.GameRepository
import fr.pelneren.lacldynamomtrique.data.dataStore
import fr.pelneren.lacldynamomtrique.ui.GameViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.lang.ref.WeakReference
import java.time.Duration

/** The jobs of shared/JOBS.md, each through MainActivity as Robolectric starts it, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class GameJobsTest {
    private lateinit var app: ActivityController<MainActivity>
    /**
     * ViewModelProvider returns the same GameViewModel for as long as the activity's store lives,
     * so every read sees the running game's state.
     */
    private val vm get() = ViewModelProvider(app.get())[GameViewModel::class.java]
    /**
     * A fresh repository on each read, over the application-wide dataStore that the game also
     * writes.
     */
    private val repository get() = GameRepository(RuntimeEnvironment.getApplication())

    /**
     * Runs [change] on the store once every edit queued before it is done: the store runs its edits in
     * order, each transform on its caller's dispatcher, so the main looper is run meanwhile.
     */
    private fun editAfterQueuedEdits(change: (MutablePreferences) -> Unit) {
        // Blocking the test thread on the edit would freeze the main looper that earlier queued
        // edits may need, so the edit runs on IO while await keeps the looper turning.
        val done = CoroutineScope(Dispatchers.IO).async { RuntimeEnvironment.getApplication().dataStore.edit(change) }
        await("the queued edits") { done.isCompleted }
        // The job has already completed, so this does not wait; it returns its result or rethrows
        // the edit's failure.
        runBlocking { done.await() }
    }

    private fun stored(): Pair<Int, Int> {
        // The empty edit is a barrier: it completes only after every earlier write, so the reads
        // below see them. The result is (high score, total bolts).
        editAfterQueuedEdits {}
        return runBlocking { repository.highScore.first() to repository.totalBolts.first() }
    }

    /**
     * The store and Compose's AndroidUiDispatcher are each one for the whole run: an edit or a callback left
     * waiting for this test's main looper, whose queue Robolectric then drops, would block them for every
     * later test. The next test starts from an empty store.
     */
    @After
    fun finishPendingWorkAndClearStore() {
        editAfterQueuedEdits { it.clear() }
        // Runs whatever the clear or earlier callbacks left queued on the main looper before
        // Robolectric drops it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launch() {
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Gives the first composition and the initial store reads time to land.
        advance(100)
    }

    /** Runs the main looper's clock on; DataStore works on its own threads, so those get real time too. */
    private fun advance(ms: Long) {
        // Each pass moves the clock by one 16 ms frame, so advance(100) makes seven passes and
        // ends 112 ms later.
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(2)
        }
    }

    private fun nodes(): List<SemanticsNode> {
        val content = app.get().findViewById<ViewGroup>(android.R.id.content)!!
        // The content view's first child holds the Compose root view as its own first child; both
        // casts throw if that layout changes.
        val root = ((content.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode
        // Walks the tree level by level: each step is all children of the previous level, and
        // ifEmpty(null) ends the sequence after the deepest one.
        return generateSequence(listOf(root)) { it.flatMap(SemanticsNode::children).ifEmpty { null } }.flatten().toList()
    }

    /**
     * Nodes without a Text property give an empty list instead of null.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun texts() = nodes().flatMap { it.texts() }

    private fun tap(text: String) {
        // Takes the first node that both shows the text and can be clicked; throws if there is
        // none.
        val node = nodes().first { text in it.texts() && SemanticsActions.OnClick in it.config }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        advance(50)
    }

    private fun tighten(onTarget: Boolean) {
        // A needle on the target's centre always hits, and 0.5 away is outside half of any width
        // the tests use (0.18 at most), so it always misses.
        vm.needlePos = if (onTarget) vm.targetPos else vm.targetPos + 0.5f
        tap("SERRER LE BOULON")
    }

    private fun await(what: String, condition: () -> Boolean) {
        // At most 200 tries of 16 ms, about 3.2 s of looper time, before failing with the visible
        // texts.
        repeat(200) { if (condition()) return; advance(16) }
        throw AssertionError("not seen: $what; screen: ${texts()}")
    }

    /**
     * The best score is the text right after its label.
     */
    private fun best() = texts().let { it[it.indexOf("MEILLEUR") + 1] }

    @Test
    fun start() {
        launch()
        val screen = texts()
        println("Screen: $screen")
        for (text in listOf("SCORE", "0", "MEILLEUR", "\"Prêt pour le serrage ?\"", "SERRER LE BOULON", "v1.0 - Atelier Exemple", "☕")) {
            assertTrue("$text in $screen", text in screen)
        }
        assertTrue(screen.any { it.matches(Regex("\\d+ Nm")) })
        assertEquals(3, vm.lives)
        // A turn of the device makes a new activity; the kept ViewModel must not hold the old one.
        val turned = WeakReference(app.get())
        app.recreate()
        advance(100)
        repeat(5) { System.gc(); Thread.sleep(20) }
        assertNull("the turned activity is still held", turned.get())
    }

    @Test
    fun needleSweepsBothWaysAndStopsAtGameOver() {
        launch()
        vm.speed = 0.1f
        // Consecutive readings over 40 frames, compared pairwise to find the direction of travel.
        val sweep = List(40) { advance(16); vm.needlePos }.zipWithNext()
        assertTrue(sweep.any { (a, b) -> b > a } && sweep.any { (a, b) -> b < a })
        // The bound is slightly wider than 0 to 1 to allow a step past either end before the
        // needle turns.
        assertTrue(sweep.all { (a, _) -> a in -0.1f..1.1f })
        vm.speed = 0f
        advance(50)
        // The readout is needlePos × 250, truncated; 0.5 shows "125 Nm".
        assertTrue("${(vm.needlePos * 250).toInt()} Nm" in texts())
        vm.speed = 0.05f
        // Three misses take lives from 3 to 0, which must freeze the needle.
        repeat(3) { tighten(onTarget = false) }
        val stopped = vm.needlePos
        advance(500)
        assertEquals(stopped, vm.needlePos)
    }

    @Test
    fun tightenOnTargetScoresAndCountsTheBolt() {
        launch()
        tighten(onTarget = true)
        assertEquals(10, vm.score)
        assertTrue("COMBO x1" in texts())
        assertTrue("PARFAIT ! +10" in texts())
        assertEquals(Color(0xFFFFD700), vm.feedbackColor)
        assertNotEquals("Prêt pour le serrage ?", vm.currentQuote)
        // One hit raises the speed from 0.012, its value after a restart, to 0.0128.
        assertEquals(0.0128f, vm.speed, 1e-6f)
        // Each hit narrows the zone by 2%: 0.18 becomes 0.1764.
        assertEquals(0.18f * 0.98f, vm.targetWidth, 1e-6f)
        assertTrue(vm.targetPos in 0.2f..0.8f)
        // The bolt count is written at the hit, not at game over.
        assertEquals(1, stored().second)
    }

    @Test
    fun tightenOffTargetCostsALifeAndTheFeedbackClears() {
        launch()
        tighten(onTarget = true)
        tighten(onTarget = false)
        assertEquals(2, vm.lives)
        assertEquals(0, vm.streak)
        assertFalse(texts().any { it.startsWith("COMBO") })
        assertEquals(Color(0xFFD32F2F), vm.feedbackColor)
        val failure = vm.feedbackText
        assertTrue(failure in texts())
        // The failure message is still shown at 1000 ms and gone by 1600 ms.
        advance(1000)
        assertEquals(failure, vm.feedbackText)
        advance(600)
        assertEquals("", vm.feedbackText)
    }

    @Test
    fun gameOverShowsTheOverlayStoresTheBestScoreAndIgnoresTaps() {
        launch()
        tighten(onTarget = true)
        tighten(onTarget = false)
        tighten(onTarget = false)
        assertFalse(vm.isGameOver)
        assertFalse("RUPTURE !" in texts())
        tighten(onTarget = false)
        assertTrue(vm.isGameOver)
        // Polled, because the overlay's bolt count comes from the store asynchronously.
        await("the overlay with the stored count") { "RUPTURE !" in texts() && "BOULONS SERRÉS: 1" in texts() }
        assertTrue("SCORE FINAL: 10" in texts())
        assertEquals(10, stored().first)
        await("MEILLEUR 10") { best() == "10" }
        // A hit after game over must change neither score nor lives.
        tighten(onTarget = true)
        assertEquals(10, vm.score)
        assertEquals(0, vm.lives)
    }

    @Test
    fun tapOnTheOverlayRestartsAndKeepsNeedleAndTarget() {
        launch()
        tighten(onTarget = true)
        repeat(3) { tighten(onTarget = false) }
        tap("RUPTURE !")
        assertFalse(vm.isGameOver)
        assertFalse("RUPTURE !" in texts())
        assertEquals(listOf(0, 0, 3), listOf(vm.score, vm.streak, vm.lives))
        assertEquals(0.012f, vm.speed)
        assertEquals(0.18f, vm.targetWidth)
        assertTrue("\"Allez, on s'y remet !\"" in texts())
        val (needle, target) = vm.needlePos to vm.targetPos
        // reset must leave needle and target where they are.
        vm.reset()
        assertEquals(needle to target, vm.needlePos to vm.targetPos)
    }

    @Test
    fun coffeeButtonOpensTheDonationPage() {
        launch()
        tap("☕")
        val intent = shadowOf(app.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https", intent.data?.scheme)
    }

    @Test
    fun bestScoreAndBoltsAreReadBackAndNeverLowered() {
        launch()
        tighten(onTarget = true)
        repeat(3) { tighten(onTarget = false) }
        assertEquals(10 to 1, stored())
        // The whole activity goes away, so the next launch can only learn the best score and bolts
        // from the store.
        app.pause().stop().destroy()
        launch()
        await("MEILLEUR 10 on a new start") { best() == "10" }
        // This game ends at 0 points, so neither stored value may drop.
        repeat(3) { tighten(onTarget = false) }
        await("BOULONS SERRÉS: 1") { "BOULONS SERRÉS: 1" in texts() }
        assertEquals(10 to 1, stored())
    }

    @Test
    fun hitWindowIsStrictlyInsideHalfTheZone() {
        launch()
        vm.targetPos = 0.5f
        vm.targetWidth = 0.25f
        // Half width is 0.125: 0.625 lies exactly on the edge and misses, while 0.376 lies 0.124
        // away and hits.
        vm.needlePos = 0.625f
        vm.onTighten()
        assertEquals(2, vm.lives)
        vm.needlePos = 0.376f
        vm.onTighten()
        assertEquals(10, vm.score)
    }

    @Test
    fun bonusGrowsWithTheStreakAndTheZoneKeepsItsBounds() {
        launch()
        vm.streak = 3
        vm.targetWidth = 0.061f
        // Each hit scores 10 + 2 × the streak before it: 16 for streak 3, up to 54 for streak 22.
        repeat(20) {
            vm.needlePos = vm.targetPos
            vm.onTighten()
            assertTrue(vm.targetPos in 0.2f..0.8f)
        }
        assertEquals(23, vm.streak)
        assertEquals((3 until 23).sumOf { 10 + 2 * it }, vm.score)
        // 0.061 × 0.98 ≈ 0.0598, which the lower bound of 0.06 holds up.
        assertEquals(0.06f, vm.targetWidth)
    }

    @Test
    fun anOlderFeedbackTimerLeavesANewerMessage() {
        launch()
        tighten(onTarget = false)
        // The miss's timer falls due while the newer hit message is shown; that message must
        // survive it and then clear on its own timer.
        advance(1000)
        tighten(onTarget = true)
        advance(700)
        assertEquals("PARFAIT ! +10", vm.feedbackText)
        advance(1000)
        assertEquals("", vm.feedbackText)
    }
}
