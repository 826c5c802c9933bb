package hoop.hooppremium.motor;
import hoop.hooppremium.motor.upperlimbs.algorithm.Event;
import hoop.hooppremium.motor.upperlimbs.algorithm.State;
import hoop.hooppremium.motor.upperlimbs.algorithm.StateMachine;
import hoop.hooppremium.motor.upperlimbs.algorithm.Transition;
import hoop.hooppremium.tools.SoundFeedbackActivity;

import java.util.ArrayList;

public class Algorithms extends SoundFeedbackActivity {

    /**
     * Builds states 0 "down", 1 "up" and -1 "undefined" from the arrays in samples. samples needs
     * at least six entries, or get(5) throws IndexOutOfBoundsException.
     */
    private StateMachine createLateralSM(ArrayList<float[]> samples) {
        float[] sensor6 = samples.get(5);
        float[] sensor5 = samples.get(4);
        ArrayList<State> states = new ArrayList<State>();

        // Events of interest
        Event e1 = new Event(samples, 3, true, 0.5F);
        Event e2 = new Event(samples, 3, false, 0.5F);
        Event e3 = new Event(samples, 3, true, -0.5F);
        Event e4 = new Event(samples, 3, false, 1.5F);
        Event e5 = new Event(sensor5, 2, false, 0.55F);
        Event e6 = new Event(sensor6, 2, false, 0.35F);
        Event e7 = new Event(samples, 3, false, -0.5F);
        Event e8 = new Event(samples, 3, true, 1.5F);
        Event e9 = new Event(sensor5, 2, true, 0.55F);
        Event e10 = new Event(sensor6, 2, true, 0.35F);

        // Event groups, one per transition target
        ArrayList<Event> toUp = new ArrayList<Event>();
        ArrayList<Event> toDown = new ArrayList<Event>();
        ArrayList<Event> toUndefined1 = new ArrayList<Event>();
        ArrayList<Event> toUndefined2 = new ArrayList<Event>();
        ArrayList<Event> toUndefined3 = new ArrayList<Event>();
        ArrayList<Event> toUndefined4 = new ArrayList<Event>();
        toUp.add(e1);
        toUp.add(e4);
        toUp.add(e5);
        toUp.add(e6);
        toDown.add(e2);
        toDown.add(e3);
        toDown.add(e5);
        toDown.add(e6);
        toUndefined1.add(e7);
        toUndefined2.add(e8);
        toUndefined3.add(e9);
        toUndefined4.add(e10);

        // State down
        ArrayList<Transition> trs1 = new ArrayList<Transition>();
        Transition t1 = new Transition(toUp, 1);
        Transition t2 = new Transition(toDown, 0);
        Transition t3 = new Transition(toUndefined1, -1);
        Transition t4 = new Transition(toUndefined2, -1);
        Transition t5 = new Transition(toUndefined3, -1);
        Transition t6 = new Transition(toUndefined4, -1);
        trs1.add(t1); trs1.add(t2); trs1.add(t3); trs1.add(t4); trs1.add(t5); trs1.add(t6);
        states.add(new State(0, trs1, "down"));

        // State up
        ArrayList<Transition> trs2 = new ArrayList<Transition>();
        Transition t7 = new Transition(toDown, 0);
        Transition t8 = new Transition(toUp, 1);
        Transition t9 = new Transition(toUndefined1, -1);
        Transition t10 = new Transition(toUndefined2, -1);
        Transition t11 = new Transition(toUndefined3, -1);
        Transition t12 = new Transition(toUndefined4, -1);
        trs2.add(t7); trs2.add(t8); trs2.add(t9); trs2.add(t10); trs2.add(t11); trs2.add(t12);
        states.add(new State(1, trs2, "up"));

        // State undefined
        ArrayList<Transition> trsUndefined = new ArrayList<Transition>();
        Transition tUndefined1 = new Transition(toDown, 0);
        Transition tUndefined2 = new Transition(toUp, 1);
        Transition tUndefined3 = new Transition(toUndefined1, -1);
        Transition tUndefined4 = new Transition(toUndefined2, -1);
        Transition tUndefined5 = new Transition(toUndefined3, -1);
        Transition tUndefined6 = new Transition(toUndefined4, -1);
        trsUndefined.add(tUndefined1); trsUndefined.add(tUndefined2); trsUndefined.add(tUndefined3);
        trsUndefined.add(tUndefined4); trsUndefined.add(tUndefined5); trsUndefined.add(tUndefined6);
        states.add(new State(-1, trsUndefined, "undefined"));

        return new StateMachine(states);
    }

    /**
     * Same three-state layout as the lateral machine, driven only by index 7 of the whole samples
     * list. No single sensor array is taken from samples here.
     */
    private StateMachine createDiagonalSM(ArrayList<float[]> samples) {
        ArrayList<State> states = new ArrayList<State>();

        // Events of interest
        Event e1 = new Event(samples, 7, true, 0.5F);
        Event e2 = new Event(samples, 7, false, 0.5F);
        Event e3 = new Event(samples, 7, false, -0.45F);

        ArrayList<Event> toUp = new ArrayList<Event>();
        ArrayList<Event> toDown = new ArrayList<Event>();
        ArrayList<Event> toUndefined = new ArrayList<Event>();
        toUp.add(e1);
        toDown.add(e2);
        toUndefined.add(e3);

        // State down
        ArrayList<Transition> trs1 = new ArrayList<Transition>();
        Transition t1 = new Transition(toUp, 1);
        Transition t2 = new Transition(toDown, 0);
        Transition t3 = new Transition(toUndefined, -1);
        trs1.add(t1); trs1.add(t2); trs1.add(t3);
        states.add(new State(0, trs1, "down"));

        // State up
        ArrayList<Transition> trs2 = new ArrayList<Transition>();
        Transition t4 = new Transition(toDown, 0);
        Transition t5 = new Transition(toUp, 1);
        Transition t6 = new Transition(toUndefined, -1);
        trs2.add(t4); trs2.add(t5); trs2.add(t6);
        states.add(new State(1, trs2, "up"));

        // State undefined
        ArrayList<Transition> trsUndefined = new ArrayList<Transition>();
        Transition tUndefined1 = new Transition(toDown, 0);
        Transition tUndefined2 = new Transition(toUp, 1);
        Transition tUndefined3 = new Transition(toUndefined, -1);
        trsUndefined.add(tUndefined1); trsUndefined.add(tUndefined2); trsUndefined.add(tUndefined3);
        states.add(new State(-1, trsUndefined, "undefined"));

        return new StateMachine(states);
    }

    /**
     * samples needs at least six entries, or get(5) throws IndexOutOfBoundsException.
     */
    private StateMachine createWristTwistSM(ArrayList<float[]> samples) {
        float[] sensor2 = samples.get(1);
        float[] sensor4 = samples.get(3);
        float[] sensor6 = samples.get(5);
        ArrayList<State> states = new ArrayList<State>();

        // Events of interest
        Event e1 = new Event(samples, 4, true, 0.0F);
        Event e2 = new Event(samples, 4, false, 0.0F);

        Event e3 = new Event(sensor2, 2, true, 0.5F);
        Event e4 = new Event(sensor2, 2, false, 0.5F);

        Event e5 = new Event(sensor4, 2, true, 0.4F);
        Event e6 = new Event(sensor4, 2, false, 0.4F);

        Event e7 = new Event(sensor6, 2, true, 0.4F);
        Event e8 = new Event(sensor6, 2, false, 0.4F);

        ArrayList<Event> toUp = new ArrayList<Event>();
        ArrayList<Event> toDown = new ArrayList<Event>();
        ArrayList<Event> toUndefined1 = new ArrayList<Event>();
        ArrayList<Event> toUndefined2 = new ArrayList<Event>();
        ArrayList<Event> toUndefined3 = new ArrayList<Event>();
        toUp.add(e1);
        toUp.add(e4);
        toUp.add(e6);
        toUp.add(e8);
        toDown.add(e2);
        toDown.add(e4);
        toDown.add(e6);
        toDown.add(e8);
        toUndefined1.add(e3);
        toUndefined2.add(e5);
        toUndefined3.add(e7);

        // State down
        ArrayList<Transition> trs1 = new ArrayList<Transition>();
        Transition t1 = new Transition(toUp, 1);
        Transition t2 = new Transition(toDown, 0);
        Transition t3 = new Transition(toUndefined1, -1);
        Transition t4 = new Transition(toUndefined2, -1);
        Transition t5 = new Transition(toUndefined3, -1);
        trs1.add(t1); trs1.add(t2); trs1.add(t3); trs1.add(t4); trs1.add(t5);
        states.add(new State(0, trs1, "down"));

        // State up
        ArrayList<Transition> trs2 = new ArrayList<Transition>();
        Transition t6 = new Transition(toDown, 0);
        Transition t7 = new Transition(toUp, 1);
        Transition t8 = new Transition(toUndefined1, -1);
        Transition t9 = new Transition(toUndefined2, -1);
        Transition t10 = new Transition(toUndefined3, -1);
        trs2.add(t6); trs2.add(t7); trs2.add(t8); trs2.add(t9); trs2.add(t10);
        states.add(new State(1, trs2, "up"));

        // State undefined
        ArrayList<Transition> trsUndefined = new ArrayList<Transition>();
        Transition tUndefined1 = new Transition(toDown, 0);
        Transition tUndefined2 = new Transition(toUp, 1);
        Transition tUndefined3 = new Transition(toUndefined1, -1);
        Transition tUndefined4 = new Transition(toUndefined2, -1);
        Transition tUndefined5 = new Transition(toUndefined3, -1);
        trsUndefined.add(tUndefined1); trsUndefined.add(tUndefined2); trsUndefined.add(tUndefined3);
        trsUndefined.add(tUndefined4); trsUndefined.add(tUndefined5);
        states.add(new State(-1, trsUndefined, "undefined"));

        return new StateMachine(states);
    }

    /**
     * samples needs at least five entries, or get(4) throws IndexOutOfBoundsException.
     */
    private StateMachine createFootSitSM(ArrayList<float[]> samples) {
        float[] sensor2 = samples.get(1);
        float[] sensor3 = samples.get(2);
        float[] sensor4 = samples.get(3);
        float[] sensor5 = samples.get(4);
        ArrayList<State> states = new ArrayList<State>();

        // Events of interest
        Event e1 = new Event(samples, 5, true, 0.5F);
        Event e2 = new Event(samples, 5, false, 0.5F);

        // sensor2 and sensor3 are tested at index 0, while sensor4 and sensor5 are tested at index
        // 2.
        Event e3 = new Event(sensor2, 0, false, 0.0F);
        Event e4 = new Event(sensor2, 0, true, 0.0F);
        Event e5 = new Event(sensor3, 0, false, 0.2F);
        Event e6 = new Event(sensor3, 0, true, 0.2F);
        Event e7 = new Event(sensor4, 2, false, 0.3F);
        Event e8 = new Event(sensor4, 2, true, 0.3F);
        Event e9 = new Event(sensor5, 2, false, 0.2F);
        Event e10 = new Event(sensor5, 2, true, 0.2F);

        ArrayList<Event> toUp = new ArrayList<Event>();
        ArrayList<Event> toDown = new ArrayList<Event>();
        ArrayList<Event> toUndefined1 = new ArrayList<Event>();
        ArrayList<Event> toUndefined2 = new ArrayList<Event>();
        ArrayList<Event> toUndefined3 = new ArrayList<Event>();
        ArrayList<Event> toUndefined4 = new ArrayList<Event>();
        toUp.add(e1);
        toUp.add(e4);
        toUp.add(e5);
        toUp.add(e7);
        toUp.add(e9);
        toDown.add(e2);
        toDown.add(e4);
        toDown.add(e5);
        toDown.add(e7);
        toDown.add(e9);
        toUndefined1.add(e3);
        toUndefined2.add(e6);
        toUndefined3.add(e8);
        toUndefined4.add(e10);

        // State down
        ArrayList<Transition> trs1 = new ArrayList<Transition>();
        Transition t1 = new Transition(toUp, 1);
        Transition t2 = new Transition(toDown, 0);
        Transition t3 = new Transition(toUndefined1, -1);
        Transition t4 = new Transition(toUndefined2, -1);
        Transition t5 = new Transition(toUndefined3, -1);
        Transition t6 = new Transition(toUndefined4, -1);
        trs1.add(t1); trs1.add(t2); trs1.add(t3); trs1.add(t4); trs1.add(t5); trs1.add(t6);
        states.add(new State(0, trs1, "down"));

        // State up
        ArrayList<Transition> trs2 = new ArrayList<Transition>();
        Transition t7 = new Transition(toDown, 0);
        Transition t8 = new Transition(toUp, 1);
        Transition t9 = new Transition(toUndefined1, -1);
        Transition t10 = new Transition(toUndefined2, -1);
        Transition t11 = new Transition(toUndefined3, -1);
        Transition t12 = new Transition(toUndefined4, -1);
        trs2.add(t7); trs2.add(t8); trs2.add(t9); trs2.add(t10); trs2.add(t11); trs2.add(t12);
        states.add(new State(1, trs2, "up"));

        // State undefined
        ArrayList<Transition> trsUndefined = new ArrayList<Transition>();
        Transition tUndefined1 = new Transition(toDown, 0);
        Transition tUndefined2 = new Transition(toUp, 1);
        Transition tUndefined3 = new Transition(toUndefined1, -1);
        Transition tUndefined4 = new Transition(toUndefined2, -1);
        Transition tUndefined5 = new Transition(toUndefined3, -1);
        Transition tUndefined6 = new Transition(toUndefined4, -1);
        trsUndefined.add(tUndefined1); trsUndefined.add(tUndefined2); trsUndefined.add(tUndefined3);
        trsUndefined.add(tUndefined4); trsUndefined.add(tUndefined5); trsUndefined.add(tUndefined6);
        states.add(new State(-1, trsUndefined, "undefined"));

        return new StateMachine(states);
    }

    /**
     * Builds ten numbered states, 0 to 9, arranged as three loops through state 0. dx selects
     * which of two event sets feeds the groups. samples needs at least six entries, or get(5)
     * throws IndexOutOfBoundsException.
     */
    private StateMachine createFootSwingSM(ArrayList<float[]> samples, boolean dx) {
        float[] sensor1 = samples.get(0);
        float[] sensor2 = samples.get(1);
        float[] sensor3 = samples.get(2);
        float[] sensor4 = samples.get(3);
        float[] sensor5 = samples.get(4);
        float[] sensor6 = samples.get(5);
        ArrayList<State> states = new ArrayList<State>();

        // Event groups, named after the state their transition leads to
        ArrayList<Event> eTo1 = new ArrayList<Event>();
        ArrayList<Event> eTo0 = new ArrayList<Event>();
        ArrayList<Event> eTo2 = new ArrayList<Event>();
        ArrayList<Event> eTo3 = new ArrayList<Event>();
        ArrayList<Event> eToUndefined = new ArrayList<Event>();
        ArrayList<Event> eTo4 = new ArrayList<Event>();
        ArrayList<Event> eTo5 = new ArrayList<Event>();
        ArrayList<Event> eTo6 = new ArrayList<Event>();
        ArrayList<Event> eTo7 = new ArrayList<Event>();
        ArrayList<Event> eTo8 = new ArrayList<Event>();
        ArrayList<Event> eTo9 = new ArrayList<Event>();
        // Both branches fill the same groups in the same way; only flags and thresholds differ.
        // The index-0 conditions on sensor6 are mirrored between the two branches, with the flag
        // flipped and the threshold negated: eTo1 here is false at -0.1, and in the other branch
        // it is true at 0.1. The index-0 conditions on sensor4 keep their direction and move from
        // 0.1 to 0.15.
        if (dx) {
            // Several events repeat another's arguments: e1 and e13, e2 with e5 and e10, e4 and
            // e9, e6 and e8, e3 and e11. Each is still its own instance in its own group, so
            // changing one group's threshold leaves the others unchanged.
            Event e1 = new Event(sensor4, 2, false, 0.1F);
            Event e2 = new Event(sensor6, 2, false, 0.1F);
            Event e3 = new Event(sensor6, 0, false, -0.1F);
            Event e4 = new Event(sensor4, 2, false, 0.15F);
            Event e5 = new Event(sensor6, 2, false, 0.1F);
            Event e6 = new Event(sensor6, 0, true, 0.1F);
            Event e7 = new Event(sensor4, 2, true, 0.1F);
            Event e8 = new Event(sensor6, 0, true, 0.1F);
            Event e9 = new Event(sensor4, 2, false, 0.15F);
            Event e10 = new Event(sensor6, 2, false, 0.1F);
            Event e11 = new Event(sensor6, 0, false, -0.1F);
            Event e12 = new Event(sensor4, 0, false, -0.1F);
            Event e13 = new Event(sensor4, 2, false, 0.1F);
            Event e14 = new Event(sensor6, 2, false, 0.15F);
            Event e15 = new Event(sensor4, 0, true, 0.1F);
            eTo1.add(e3);
            eTo0.add(e1);
            eTo0.add(e2);
            eTo2.add(e4);
            eTo2.add(e5);
            eTo3.add(e6);
            eToUndefined.add(e7);
            eTo4.add(e8);
            eTo5.add(e9);
            eTo5.add(e10);
            eTo6.add(e11);
            eTo7.add(e12);
            eTo8.add(e13);
            eTo8.add(e14);
            eTo9.add(e15);
        } else {
            // In this branch eTo0, eTo2 and eTo5 are built from equal arguments. eTo8 differs from
            // them only in the sensor6 threshold, 0.15 instead of 0.1.
            Event e1 = new Event(sensor4, 2, false, 0.15F);
            Event e2 = new Event(sensor6, 2, false, 0.1F);
            Event e3 = new Event(sensor6, 0, true, 0.1F);
            Event e4 = new Event(sensor4, 2, false, 0.15F);
            Event e5 = new Event(sensor6, 2, false, 0.1F);
            Event e6 = new Event(sensor6, 0, false, -0.1F);
            Event e7 = new Event(sensor4, 2, true, 0.15F);
            Event e8 = new Event(sensor6, 0, false, -0.1F);
            Event e9 = new Event(sensor4, 2, false, 0.15F);
            Event e10 = new Event(sensor6, 2, false, 0.1F);
            Event e11 = new Event(sensor6, 0, true, 0.1F);
            Event e12 = new Event(sensor4, 0, false, -0.15F);
            Event e13 = new Event(sensor4, 2, false, 0.15F);
            Event e14 = new Event(sensor6, 2, false, 0.15F);
            Event e15 = new Event(sensor4, 0, true, 0.15F);
            eTo1.add(e3);
            eTo0.add(e1);
            eTo0.add(e2);
            eTo2.add(e4);
            eTo2.add(e5);
            eTo3.add(e6);
            eToUndefined.add(e7);
            eTo4.add(e8);
            eTo5.add(e9);
            eTo5.add(e10);
            eTo6.add(e11);
            eTo7.add(e12);
            eTo8.add(e13);
            eTo8.add(e14);
            eTo9.add(e15);
        }

        // State 0: middle
        ArrayList<Transition> transitions0 = new ArrayList<Transition>();
        Transition t1 = new Transition(eTo1, 1);
        Transition t2 = new Transition(eTo0, 0);
        Transition t3 = new Transition(eToUndefined, -1);
        Transition t4 = new Transition(eTo4, 4);
        Transition t5 = new Transition(eTo7, 7);
        transitions0.add(t1);
        transitions0.add(t2);
        transitions0.add(t3);
        transitions0.add(t4);
        transitions0.add(t5);
        states.add(new State(0, transitions0, "middle"));

        // State 1
        ArrayList<Transition> transitions1 = new ArrayList<Transition>();
        Transition t6 = new Transition(eTo2, 2);
        Transition t7 = new Transition(eTo1, 1);
        transitions1.add(t6);
        transitions1.add(t7);
        states.add(new State(1, transitions1, "adelantando"));

        // State 2
        ArrayList<Transition> transitions2 = new ArrayList<Transition>();
        Transition t8 = new Transition(eTo3, 3);
        Transition t9 = new Transition(eTo2, 2);
        Transition t10 = new Transition(eToUndefined, -1);
        transitions2.add(t8);
        transitions2.add(t9);
        transitions2.add(t10);
        states.add(new State(2, transitions2, "delante"));

        // State 3
        ArrayList<Transition> transitions3 = new ArrayList<Transition>();
        Transition t11 = new Transition(eTo3, 3);
        transitions3.add(new Transition(eTo0, 0));
        transitions3.add(t11);
        states.add(new State(3, transitions3, "atrasando"));

        // State 4
        ArrayList<Transition> transitions4 = new ArrayList<Transition>();
        Transition t12 = new Transition(eTo5, 5);
        transitions4.add(new Transition(eTo4, 4));
        transitions4.add(t12);
        states.add(new State(4, transitions4, "atrasando+"));

        // State 5
        ArrayList<Transition> transitions5 = new ArrayList<Transition>();
        Transition t13 = new Transition(eTo6, 6);
        Transition t14 = new Transition(eTo5, 5);
        Transition t15 = new Transition(eToUndefined, -1);
        transitions5.add(t13);
        transitions5.add(t14);
        transitions5.add(t15);
        states.add(new State(5, transitions5, "detr\u00e1s"));

        // State 6
        ArrayList<Transition> transitions6 = new ArrayList<Transition>();
        Transition t16 = new Transition(eTo6, 6);
        transitions6.add(new Transition(eTo0, 0));
        transitions6.add(t16);
        states.add(new State(6, transitions6, "adelantando-"));

        // State 7
        ArrayList<Transition> transitions7 = new ArrayList<Transition>();
        Transition t17 = new Transition(eTo8, 8);
        Transition t18 = new Transition(eTo7, 7);
        transitions7.add(t17);
        transitions7.add(t18);
        states.add(new State(7, transitions7, "subiendo-fuera"));

        // State 8
        ArrayList<Transition> transitions8 = new ArrayList<Transition>();
        Transition t19 = new Transition(eTo9, 9);
        Transition t20 = new Transition(eTo8, 8);
        Transition t21 = new Transition(eToUndefined, -1);
        transitions8.add(t19);
        transitions8.add(t20);
        transitions8.add(t21);
        states.add(new State(8, transitions8, "haciafuera"));

        // State 9
        ArrayList<Transition> transitions9 = new ArrayList<Transition>();
        Transition t22 = new Transition(eTo9, 9);
        transitions9.add(new Transition(eTo0, 0));
        transitions9.add(t22);
        states.add(new State(9, transitions9, "bajando-centro"));

        return new StateMachine(states);
    }

 }
