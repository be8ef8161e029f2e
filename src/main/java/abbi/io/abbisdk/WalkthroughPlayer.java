/*
 * Drives a walkthrough through its steps and reports progress to listeners. A walkthrough is
 * either linear, addressed by step index, or SWT, addressed by step id with next-step links, and
 * isSWT decides which addressing each lookup uses. Starting picks a first step, and playStep hands
 * each step to the StepRunner. The runner's StepHost callbacks then advance, branch, stay put, or
 * end and reset the player. When savedStepIndex equals savedInitialStepIndex, the player is still
 * on its first step.
 */
package abbi.io.abbisdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * acts as a manager of the walkthrough
 **/
public class WalkthroughPlayer implements StepRunner.StepHost {

	/**
	 * Holds each start-condition evaluator created by startFromStepId while its asynchronous
	 * result is pending.
	 */
	private ArrayList<StepConditionEvaluator> pendingChecks = new ArrayList<>();

	@Nullable
	static Integer firstStepIndex(@NonNull PromotionSteps promotion, boolean omitHiddenElements) {
		try {
			if (promotion.isSWT()) {
				return promotion.getInitialStepId();
			}

			for (int i = 0; i < promotion.getStepCount(); i++) {
				PromotionStep step = promotion.getStepAt(i);

	            boolean isHidden = step != null
	                    && step.getElement() != null
	                    && step.getElement().getData() != null
	                    && step.getElement().getData().hasWebElemDesc();

	            // A step qualifies when its element is a web element (and those are allowed), its
	            // filter view is the current view, or it is of type 2.
	            if (step != null &&
	                    (omitHiddenElements && isHidden ||
	                            (step.getFilterView() != null && EventTracker.getInstance().isCurrentView(step.getFilterView()))
	                            || step.isStepType2())
	            ) {
	                // Steps of type 0 or 1 must also match the overlay state. With a popup shown,
	                // only an element on a dialog qualifies, and without one, only an element off
	                // a dialog. A mismatch moves the search on to the next index.
	                if (step.isStepTypeZeroOrOne()) {

	                    boolean sameOverlay = (step.getElement() != null &&
	                            step.getElement().getData() != null &&
	                            DisplayUtils.isPopupShown() == step.getElement().getData().isOnDialog());

	                    if (!sameOverlay) {
	                        continue;
	                    }
	                }
	                return i;
	            }
	        }

        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

		// When no step qualifies, or an exception occurs, this returns null, and startWalkThrough
		// then plays nothing.
		return null;
	}
	// pointer to the walkthrough object
	@Nullable
	private PromotionSteps promotion;
	@Nullable
	private PromotionStep currentStep;
	@Nullable
	private PromotionStep previousStep;
	@NonNull
	private ArrayList<WalkthroughListener> listeners = new ArrayList<>();
	private int savedStepIndex;
	private int savedInitialStepIndex;
	private boolean stepStarted = false;
	private boolean stepSkipped = false;
	private boolean wtFinished = false;
	private boolean isSWT = false;
	private StepRunner stepRunner;

	WalkthroughPlayer(WalkthroughListener wtListener) {
		listeners.add(wtListener);
		previousStep = currentStep = null;
		stepRunner = new StepRunner(this);
	}

	public void playWalkThrough(@Nullable PromotionSteps promotion) {
		resetWtState();
		if (promotion != null) {
			try {
				startWalkThrough(promotion);
			} catch (Exception e) {
				Logger.logError("failed to start walkthrough " + e.getMessage());
			}
		} else {
			Logger.logError("playWalkThrough() failed with wt promotion object == null!!");
		}
	}

    public void playWalkThroughFrom(@Nullable PromotionSteps promotion, Integer startAt) {
        resetWtState();
        if (promotion != null) {
            isSWT = promotion.isSWT();

            wtFinished = false;
            this.promotion = promotion;

            // Both indexes start equal, so the step callbacks can tell they are still on the first
            // step. startAt is an index for linear walkthroughs and a step id for SWT.
            this.savedInitialStepIndex = startAt;
            savedStepIndex = savedInitialStepIndex;
            currentStep = isSWT ? promotion.getStepById(startAt) : promotion.getStepAt(startAt);
            promotion.setCurrentStepId(startAt);
            playStep(currentStep);

        } else {
            Logger.logError("playWalkThrough() failed with wt promotion object == null!!");
        }
    }

	private int getNextIndex(boolean forward) {
		if (isSWT) {
			if (forward && promotion != null && promotion.getCurrentStep() != null) {
				return promotion.getCurrentStep().getNextStepId() != null ? promotion.getCurrentStep().getNextStepId() : -1;
			}
			// Going backward in SWT returns the uuid of currentStep, which goBack has already
			// swapped to the earlier step before calling this.
			return currentStep != null ? currentStep.getStepUuid() : -1;
		}
		return forward ? savedStepIndex + 1 : savedStepIndex - 1;
    }

	private void playStepAtIndex(int stepIndex) {
		if (promotion == null) {
			Logger.logError("playStepAtIndex() called with empty step object at index: " + stepIndex);
			return;
		}

		PromotionStep nextStep = isSWT ? promotion.getStepById(stepIndex) : promotion.getStepAt(stepIndex);

        // Nothing plays unless the target step exists and the promotion already points at a
        // current step. The role is set on that outgoing step before the current id moves to the
        // target.
        if (nextStep != null && promotion != null && promotion.getCurrentStep() != null) {
            promotion.getCurrentStep().getPromotionEventsData()
                    .setStepRole(promotion.getCurrentStep().getPromotionEventsData().isSkippable() ?
                            StepInfo.StepRole.SKIPPABLE : StepInfo.StepRole.DEFAULT);
            savedStepIndex = stepIndex;
            promotion.setCurrentStepId(savedStepIndex);
            playStep(nextStep);
        }
    }

	void replayStep() {
		if (currentStep != null) {
			playStep(currentStep);
		}
	}

	public void goBack() {
		if (previousStep != null) {
			//next step back
			PromotionStep tmp = currentStep;
			// The swap lets getNextIndex see the earlier step as current. currentStep is then
			// restored so that playStep records the step being left as previousStep: with current
			// B and previous A, A is played, leaving current A and previous B.
			currentStep = previousStep;
			previousStep = tmp;
			Integer bkStepId = getNextIndex(false);

	        if (bkStepId != null) {
	            savedStepIndex = bkStepId;
	        }

	        if (promotion != null) {
	            promotion.setCurrentStepId(savedStepIndex);
	        }
	        PromotionStep backStep = currentStep;
	        currentStep = tmp;
	        playStep(backStep);
	    }
	}


	public void stop() {
		resetWtState();
	}

	private void resetWtState() {
		// Cancels any pending or retrying step task. promotion, isSWT and wtFinished are kept.
		stepRunner.clearTask();
		currentStep = previousStep = null;
		savedInitialStepIndex = savedStepIndex = 0;
		stepSkipped = false;
		stepStarted = false;
	}

	public void advance() {
		if (promotion == null) {
			return;
		}
		if (wtFinished) {
			return;
		}

		// Until a first step has succeeded, advancing replays the current step instead of moving
		// on.
		if (!stepStarted && currentStep != null) {
			playStep(currentStep);
		} else if (!isSWT && savedStepIndex < promotion.getStepCount() - 1) {
			//player in mid walkthrough
			savedStepIndex++;
			// Linear example with 5 steps: from index 3 this plays index 4. From index 4, the
			// final branch ends the walkthrough.
			playStepAtIndex(savedStepIndex);
		} else if (isSWT && promotion.getCurrentStep() != null &&
				(promotion.getCurrentStep().getNextStepMap() != null ||
						(promotion.getCurrentStep().getNextStepId() != null && promotion.getCurrentStep().getNextStepId() > 0))) {

			// SWT moves on only when the promotion's current step has a next-step map or a
			// positive next id. The target comes from getNextIndex.
			savedStepIndex = getNextIndex(true);
	        playStepAtIndex(savedStepIndex );
        } else {
            // A null campaign label signals the end of the walkthrough. onStepSkipped sends the
            // step's connected campaign instead.
            for (WalkthroughListener listener : listeners) {
                listener.onStepLabel(promotion, (String) null);
            }
            wtFinished = true;
            resetWtState();
        }
    }

	protected void playStep(@Nullable PromotionStep step) {
		try {
			if (step == null || promotion == null) {
	            Logger.logError("PlayStep() called with empty step object or mWtPromotionObject is null");
	            return;
	        }

			previousStep = currentStep;
			currentStep = step;

	        // Impressions are tracked here only for types 3, 4, 5 and 7.
	        if (currentStep.getStepType() == 3 || currentStep.getStepType() == 4 || currentStep.getStepType() == 5 || currentStep.getStepType() == 7) {
	            PromotionTracker.trackStepImpression(promotion,
	                    currentStep,
	                    previousStep);
	        }
	        // Listeners get onStepPlayed even when the runner ignores this step because another
	        // one is still pending.
	        stepRunner.runStep(step);

			for (WalkthroughListener listener : listeners) {
				listener.onStepPlayed(promotion);
			}
		} catch (Exception e) {
			Logger.logError("failed to play step " + e.getMessage());
		}
	}

	public void addListener(@Nullable WalkthroughListener wtListener) {
		if (wtListener == null) {
			return;
		}
		if (!listeners.contains(wtListener)) {
			listeners.add(wtListener);
		}
	}

	@Nullable
	public PromotionStep getCurrentStep() {
		return currentStep;
	}

	@Nullable
	public PromotionStep getPreviousStep() {
		return previousStep;
	}

	public long getPromotionId() {
		if (promotion == null) {
			return -1;
		}
		return promotion.getPromotionId();
	}

	@Override
	public void onStepCompleted(@Nullable StepResult stepResult) {
		if (promotion == null) {
			return;
		}

		// onStart fires, and stepStarted is set, on every completion while still at the initial
		// index, not only the first one.
		if (savedStepIndex == savedInitialStepIndex) {
			for (WalkthroughListener listener : listeners) {
	            listener.onStart(promotion);
	            stepStarted = true;
	        }
        }

        // onSkip fires once per play, until resetWtState clears the flag.
        if (!stepSkipped) {
            for (WalkthroughListener listener : listeners) {
                listener.onSkip(promotion);
                stepSkipped = true;
            }
        }

        for (WalkthroughListener listener : listeners) {
			// No transition is reported for the first played step, since it has no previous step.
			// The result is cast to ViewState, so steps of types 0 and 1 must report a ViewState
			// or null.
			if (previousStep != null && currentStep != null) {
				listener.onStepTransition(promotion, previousStep, currentStep, (ViewState) stepResult);
			}
		}
	}

	@Override
	public void onStepDismissed(@Nullable StepResult stepResult) {
		if (promotion == null) {
			return;
		}

		if (savedStepIndex == savedInitialStepIndex) {
			for (WalkthroughListener listener : listeners) {
				listener.onStart(promotion);
				stepStarted = true;
			}
		}
		// Reached for type 5. The click is tracked, then a ConditionResult picks the branch to
		// play. A null result leaves the player on this step.
		PromotionTracker.trackStepClick(promotion, currentStep, previousStep, 0);

		if (stepResult != null) {
			playStepAtIndex(((ConditionResult) stepResult).getBranchIndex());
		}
	}

	@Override
	public void onStepNoAction() {
		onStepCompleted(null);
	}

	@Override
	public void onStepAdvance() {
		advanceAfterStep();
	}

	@Override
	public void onStepSkipped() {
		// Type 7 only reports the step's connected campaign; the player does not advance.
		if (promotion == null) {
			return;
        }

        String campaignName = currentStep != null ? currentStep.getConnectedCampaign() : null;
		for (WalkthroughListener listener : listeners) {
			listener.onStepLabel(promotion, campaignName);
		}
	}

	private void advanceAfterStep() {
		if (promotion == null) {
			return;
		}

		if (savedStepIndex == savedInitialStepIndex) {
			for (WalkthroughListener listener : listeners) {
				listener.onStart(promotion);
				stepStarted = true;
			}
		}
		PromotionTracker.trackStepClick(promotion, currentStep, previousStep, 0);
		advance();
	}

	@Override
	public void onStepEnded(boolean retryScheduled) {
		if (promotion == null) {
			return;
		}

		// Called after every failed attempt. A step that fails 40 times produces 40 onStepChange
		// calls, and only the last one, with no retry, fires onComplete and resets the player.
		for (WalkthroughListener listener : listeners) {
			if (currentStep != null) {
				listener.onStepChange(promotion, currentStep);
			}
		}

		if (!retryScheduled) {
			for (WalkthroughListener listener : listeners) {
				listener.onComplete(promotion);
			}

			resetWtState();
		}
	}

	@Override
	@Nullable
	public PromotionStep getNextStep() {
		if (promotion == null) {
			return null;
		}
		if (!isSWT) {
			// Linear example: with 3 steps and current id 2, the next id 3 is out of range, so
			// null is returned.
			int nextId = promotion.getCurrentStepId() + 1;
			if (nextId >= promotion.getStepCount()) {
	            return null;
	        }
	        return promotion.getStepAt(nextId);
	    } else {
			PromotionStep current = promotion.getCurrentStep();
			if (current != null) {
				int nextId = current.getNextStepId() != null ? current.getNextStepId() : -1;
                return nextId > 0 ? promotion.getStepById(nextId) : null;
            } else {
                return null;
            }
        }
    }

	private void startWalkThrough(@NonNull final PromotionSteps promotion) {
		try {
			if (promotion.isSWT()) {
				AsyncExecutor.executeParallelDelay(new Runnable() {
					@Override
					public void run() {
						startFromStepId(promotion);
					}
				}, 100L);

			} else {

				Integer startStepIndex = WalkthroughPlayer.firstStepIndex(promotion, true);
				if (startStepIndex != null) {
					Logger.logInfo("Walkthrough will start from relevant step index (%s)", startStepIndex + 1);
					promotion.getStepAt(startStepIndex)
						.getPromotionEventsData()
						.setStepRole(startStepIndex > 0 ?
								StepInfo.StepRole.RELEVANT :
								StepInfo.StepRole.DEFAULT);

					playWalkThroughFrom(promotion, startStepIndex);
				}
			}
		} catch (Exception e) {
			Logger.logError("failed to getStartStep " + e.getMessage());
		}
	}

	private void startFromStepId(@NonNull final PromotionSteps promotion) {
		try {
			final HashMap<String, Boolean> results = new HashMap<>();
			final JSONObject starts = promotion.getStartPoint();
			if (starts != null) {
				// Node ids come from FlowGrid in its own order, which sets the priority used
				// below.
				final List<Integer> nodeIds = new FlowGrid(promotion.getStepsById(),
		                promotion.getInitialStepId(), 0, promotion
		                .getPromotionEventsData().isReadOnly()).getNodeIds();

				for (Integer id : nodeIds) {
					String condition = starts.optString(String.valueOf(id), null);
					StepConditionEvaluator checker = new StepConditionEvaluator(condition, String.valueOf(id),
							new StepConditionEvaluator.EvaluationCallback() {
								@Override
								public void onResult(String name, String response) {
	                        // The second callback argument is the result key, compared with the
	                        // node ids as strings, and the first is evaluated to decide the match.
	                        // Completion is detected once the map holds as many entries as there
	                        // are nodes.
	                        results.put(response, ExpressionEvaluator.evaluateExpression(name));

	                        if (results.size() == nodeIds.size()) {
								// Scans from the last node back, so the last matching node wins.
								// With nodes 10, 20 and 30 and matches at 10 and 20, play starts
								// at 20. With no match, it starts at the initial step.
								for (int i = nodeIds.size() - 1; i >= 0; i--) {
	                                Boolean hasMatched = results.get(String.valueOf(nodeIds.get(i)));
	                                if (hasMatched != null && hasMatched) {
	                                    playWalkThroughFrom(promotion, nodeIds.get(i));
										return;
									}
								}
								playWalkThroughFrom(promotion, promotion.getInitialStepId());
							}
						}
					});

					pendingChecks.add(checker);
					checker.evaluate(promotion.getPromotionId());
				}
			} else {
				playWalkThroughFrom(promotion, promotion.getInitialStepId());
			}

		} catch (Exception e) {
			Logger.logError("failed to getStartFromStepId " + e.getMessage());
			playWalkThroughFrom(promotion, promotion.getInitialStepId());
		}
	}

	/**
	 * Events: onStart when a step at the initial index succeeds, onSkip once per play,
	 * onStepChange after each failed attempt, and onComplete when a step gives up. onStepLabel
	 * fires at the end or on a skip step, onStepTransition after a completed step, and
	 * onStepPlayed whenever a step is handed to the runner.
	 */
	public interface WalkthroughListener {
		void onStart(PromotionSteps promotion);

		void onSkip(PromotionSteps promotion);

		void onComplete(PromotionSteps promotion);

		void onStepChange(PromotionSteps promotion, PromotionStep step);

		void onStepLabel(PromotionSteps promotion, @Nullable String campaignName);

		void onStepTransition(PromotionSteps promotion, PromotionStep previousStep, PromotionStep nextStep, @Nullable ViewState viewState);

		void onStepPlayed(PromotionSteps promotion);
	}
}
