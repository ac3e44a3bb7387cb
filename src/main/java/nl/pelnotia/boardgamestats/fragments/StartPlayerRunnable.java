/*
 * Marks the chosen player as start player on the fragment's play and then refreshes the score
 * list. It reaches the fragment through the chain of start task, update runnable and timer task.
 */
package nl.pelnotia.boardgamestats.fragments;

import nl.pelnotia.boardgamestats.database.Play;

class StartPlayerRunnable implements Runnable {
    final RandomPlayerStartTask startTask;

    StartPlayerRunnable(RandomPlayerStartTask startTask) {
        this.startTask = startTask;
    }

    @Override // java.lang.Runnable
    public void run() {
        for (Play.PlayerScore score : this.startTask.updateRunnable.timerTask.fragment.mPlay.getScores()) {
            // Compares references, so only the exact PlayerScore object at choices index 0 becomes
            // start player. Every other score has its flag cleared explicitly.
            boolean startPlayer = score == this.startTask.choices.get(0);
            score.setStartPlayer(startPlayer);
        }
        this.startTask.updateRunnable.timerTask.fragment.myPlayScoreRecyclerViewAdapter.notifyDataSetChanged();
    }
}
