package net.fenmeno.reader;

/** SKELETON (to be filled by its owner). */
public class ChallengeActivity extends android.app.Activity {
}
