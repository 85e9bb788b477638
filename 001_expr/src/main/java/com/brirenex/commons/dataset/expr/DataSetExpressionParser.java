package com.brirenex.commons.dataset.expr;

import java.text.ParseException;

import org.antlr.runtime.BaseRecognizer;
import org.antlr.runtime.BitSet;
import org.antlr.runtime.DFA;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The parser for the dataset expression language.
 */
@SuppressWarnings("all")
public class DataSetExpressionParser extends Parser {
    public static final String[] tokenNames = new String[] {
        "<invalid>", "<EOR>", "<DOWN>", "<UP>", "ID", "NEGATIVE", "INT", "QUOTED_STRING", "BOOLEAN", "NULL", "NEWLINE", "WS", "'join'", "'on'", "'('", "')'", "'left'", "'outer'", "'right'", "'full'", "'inner'", "'or'", "'and'", "'in'", "'not'", "'<'", "'='", "'>'", "'=='", "'!='", "'+'", "'*'", "'/'", "','", "':'", "'.'", "'d'", "'ts'"
    };
    public static final int BOOLEAN=8;
    public static final int INT=6;
    public static final int QUOTED_STRING=7;
    public static final int WS=11;
    public static final int EOF=-1;
    public static final int NULL=9;
    public static final int NEGATIVE=5;
    public static final int NEWLINE=10;
    public static final int ID=4;


        public DataSetExpressionParser(TokenStream input) {
            super(input);
        }
        

    public String[] getTokenNames() { return DataSetExpressionParser.tokenNames; }
    public String getGrammarFileName() { return "C:\\JasperSoft\\SUBVERSION\\jasperserver-pro\\trunk\\datarator-el\\src\\main\\antlr\\com\\brirenex\\commons\\dataset\\expr\\DataSetExpression.g"; }


    private Log log = LogFactory.getLog(getClass());
    
    private ExpressionEvaluator evaluator;
    
    private ExpressionFactory factory;
    
    public void setEvaluator(ExpressionEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    public void setFactory(ExpressionFactory factory) {
        this.factory = factory;
    }


    protected DFA7 dfa7 = new DFA7(this);
    public final JoinInfo join() throws RecognitionException {
    	JoinInfo ji =   new JoinInfo();
        Token dsid=null;
        Token dsalias=null;
        String t = null;
        Expression expr = null;

        try {
            // ( (t= joinType )? 'join' dsid= ID dsalias= ID 'on' '(' expr= andExpr ')' )
            // (t= joinType )? 'join' dsid= ID dsalias= ID 'on' '(' expr= andExpr ')'
            {
            // (t= joinType )?
            int alt1=2;
            int LA1_0 = input.LA(1);

            if ( (LA1_0==16||(LA1_0>=18 && LA1_0<=20)) ) {
                alt1=1;
            }
            switch (alt1) {
                case 1 :
                    // t= joinType
                    {
                    pushFollow(FOLLOW_joinType_in_join49);
                    t=joinType();

                    _fsp--;

                    ji.setJoinType(t);

                    }
                    break;

            }

            match(input,12,FOLLOW_12_in_join56); 

            dsid=(Token)input.LT(1);
            match(input,ID,FOLLOW_ID_in_join65); 
             ji.setToDataSetId(dsid.getText()); 
            dsalias=(Token)input.LT(1);
            match(input,ID,FOLLOW_ID_in_join76); 
             ji.setAlias(dsalias.getText()); 
            match(input,13,FOLLOW_13_in_join82); 
            match(input,14,FOLLOW_14_in_join84); 
            pushFollow(FOLLOW_andExpr_in_join89);
            expr=andExpr();

            _fsp--;


            match(input,15,FOLLOW_15_in_join91); 

                     ji.setJoinExpression(expr);
                    

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        	// do for sure before leaving
        }
        return ji;
    }
    // $ANTLR end "join"



    // $ANTLR start "joinType"
    // joinType returns [String type] : ( 'left' 'outer' | 'right' 'outer' | 'full' 'outer' | 'inner' );
    public final String joinType() throws RecognitionException {
        String type = null;


        try {
            // ( 'left' 'outer' | 'right' 'outer' | 'full' 'outer' | 'inner' )
            int alt2=4;
            switch ( input.LA(1) ) {
            case 16:
                {
                alt2=1;
                }
                break;
            case 18:
                {
                alt2=2;
                }
                break;
            case 19:
                {
                alt2=3;
                }
                break;
            case 20:
                {
                alt2=4;
                }
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("48:4: ( 'left' 'outer' | 'right' 'outer' | 'full' 'outer' | 'inner' )", 2, 0, input);

                throw nvae;

            }

            switch (alt2) {
                case 1 :
                    // 'left' 'outer'
                    {
                    match(input,16,FOLLOW_16_in_joinType111); 
                    match(input,17,FOLLOW_17_in_joinType113); 
                     type = "leftOuter"; 

                    }
                    break;
                case 2 :
                    // 'right' 'outer'
                    {
                    match(input,18,FOLLOW_18_in_joinType122); 
                    match(input,17,FOLLOW_17_in_joinType124); 
                     type = "rightOuter"; 

                    }
                    break;
                case 3 :
                    // 'full' 'outer'
                    {
                    match(input,19,FOLLOW_19_in_joinType134); 
                    match(input,17,FOLLOW_17_in_joinType136); 
                     type = "fullOuter"; 

                    }
                    break;
                case 4 :
                    // 'inner'
                    {
                    match(input,20,FOLLOW_20_in_joinType146); 
                     type = "inner"; 

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        	// do for sure before leaving
        }
        return type;
    }
    // $ANTLR end "joinType"



    // $ANTLR start "booleanExpr"
    // booleanExpr returns [Expression expr] : o= orExpr ;
    public final Expression booleanExpr() throws RecognitionException {
        Expression expr = null;


                Expression o = null;
            

        try {
            // (o= orExpr )
            // o= orExpr
            {
            pushFollow(FOLLOW_orExpr_in_booleanExpr167);
            o=orExpr();

            _fsp--;


              expr = o;

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        	// do for sure before leaving
        }
        return expr;
    }
    // $ANTLR end "booleanExpr"



    // $ANTLR start "orExpr"
    // orExpr returns [Expression expr] : e= andExpr ( 'or' e= andExpr )* ;
    public final Expression orExpr() throws RecognitionException {
        Expression expr = null;


        Expression e =null;

        
                final ExpressionEvaluator.LazyBuilder lb = evaluator.getLazyBuilder(new ExpressionEvaluator.CreateOperator() {
                    public Operator create(String name) {
                        return factory.getLogicalOperator("or");
                    }
                });
            
        try {
            // (e= andExpr ( 'or' e= andExpr )* )
            // e= andExpr ( 'or' e= andExpr )*
            {
            pushFollow(FOLLOW_andExpr_in_orExpr198);
            e=andExpr();

            _fsp--;


                      
                      lb.add(e);
                    
            // ( 'or' e= andExpr )*
            loop3:
            do {
                int alt3=2;
                int LA3_0 = input.LA(1);

                if ( (LA3_0==21) ) {
                    alt3=1;
                }


                switch (alt3) {
            	case 1 :
            	    // 'or' e= andExpr
            	    {
            	    match(input,21,FOLLOW_21_in_orExpr214); 
            	    pushFollow(FOLLOW_andExpr_in_orExpr218);
            	    e=andExpr();

            	    _fsp--;


            	              
            	              lb.add(e);
            	            

            	    }
            	    break;

            	default :
            	    break loop3;
                }
            } while (true);


                      expr = lb.result();
                    

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        	// do for sure before leaving
        }
        return expr;
    }
    // $ANTLR end "orExpr"



    // $ANTLR start "andExpr"
    // andExpr returns [Expression expr] : e= comparisonExpr ( 'and' e= comparisonExpr )* ;
    public final Expression andExpr() throws RecognitionException {
        Expression expr = null;


        Expression e =null;

        
                final ExpressionEvaluator.LazyBuilder lb = evaluator.getLazyBuilder(new ExpressionEvaluator.CreateOperator() {
                    public Operator create(String name) {
                        return factory.getLogicalOperator("and");
                    }
                });
            
        try {
            // (e= comparisonExpr ( 'and' e= comparisonExpr )* )
            // e= comparisonExpr ( 'and' e= comparisonExpr )*
            {
            pushFollow(FOLLOW_comparisonExpr_in_andExpr268);
            e=comparisonExpr();

            _fsp--;


                      
                      lb.add(e);
                    
            // ( 'and' e= comparisonExpr )*
            loop4:
            do {
                int alt4=2;
                int LA4_0 = input.LA(1);

                if ( (LA4_0==22) ) {
                    alt4=1;
                }


                switch (alt4) {
            	case 1 :
            	    // 'and' e= comparisonExpr
            	    {
            	    match(input,22,FOLLOW_22_in_andExpr284); 
            	    pushFollow(FOLLOW_comparisonExpr_in_andExpr288);
            	    e=comparisonExpr();

            	    _fsp--;


            	              
            	              lb.add(e);
            	            

            	    }
            	    break;

            	default :
            	    break loop4;
                }
            } while (true);


                      expr = lb.result();
                    

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        	// do for sure before leaving
        }
        return expr;
    }
    // $ANTLR end "andExpr"



    // $ANTLR start "comparisonExpr"
    // comparisonExpr returns [Expression expr] : (t= addSubExpr ( comparisonOp t= addSubExpr )? | t= varRef 'in' list= exprList | t= varRef 'in' r= range | t= varRef 'in' v= varRef | ( 'not' )? '(' b= orExpr ')' );
    public final Expression comparisonExpr() throws RecognitionException {
        Expression expr = null;


        Expression t =null;
        ExpressionList list =null;
        Range r =null;
        Expression v =null;
        Expression b =null;
        comparisonOp_return comparisonOp1 =null;


                boolean not = false;
                boolean paren = false;
                final ExpressionEvaluator.LazyBuilder lb = evaluator.getLazyBuilder(new ExpressionEvaluator.CreateOperator() {
                    public Operator create(String name) {
                        if (name.equals("in")) {
                            return factory.getInOperator();
                        } else {
                            return factory.getComparisonOperator(name);
                        }
                    }
                });
            
        try {
            // (t= addSubExpr ( comparisonOp t= addSubExpr )? | t= varRef 'in' list= exprList | t= varRef 'in' r= range | t= varRef 'in' v= varRef | ( 'not' )? '(' b= orExpr ')' )
            {
            int alt7=5;
            alt7 = dfa7.predict(input);
            switch (alt7) {
                case 1 :
                    // t= addSubExpr ( comparisonOp t= addSubExpr )?
                    {
                    pushFollow(FOLLOW_addSubExpr_in_comparisonExpr336);
                    t=addSubExpr();

                    _fsp--;


                              lb.add(t);
                            
                    // ( comparisonOp t= addSubExpr )?
                    int alt5=2;
                    int LA5_0 = input.LA(1);

                    if ( (LA5_0==25||(LA5_0>=27 && LA5_0<=29)) ) {
                        alt5=1;
                    }
                    switch (alt5) {
                        case 1 :
                            // comparisonOp t= addSubExpr
                            {
                            pushFollow(FOLLOW_comparisonOp_in_comparisonExpr351);
                            comparisonOp1=comparisonOp();

                            _fsp--;


                            	      pushFollow(FOLLOW_addSubExpr_in_comparisonExpr355);
                            	      t=addSubExpr();

                            	      _fsp--;


                            	      lb.add(t, input.toString(comparisonOp1.start,comparisonOp1.stop));
                            	    

                            }
                            break;

                    }


                    }
                    break;
                case 2 :
                    // t= varRef 'in' list= exprList
                    {
                    pushFollow(FOLLOW_varRef_in_comparisonExpr370);
                    t=varRef();

                    _fsp--;


                               lb.add(t);
                             
                    match(input,23,FOLLOW_23_in_comparisonExpr384); 
                    pushFollow(FOLLOW_exprList_in_comparisonExpr390);
                    list=exprList();

                    _fsp--;


                               lb.add(list, "in");
                             

                    }
                    break;
                case 3 :
                    // t= varRef 'in' r= range
                    {
                    pushFollow(FOLLOW_varRef_in_comparisonExpr402);
                    t=varRef();

                    _fsp--;


                               lb.add(t);
                             
                    match(input,23,FOLLOW_23_in_comparisonExpr416); 
                    pushFollow(FOLLOW_range_in_comparisonExpr420);
                    r=range();

                    _fsp--;


                               lb.add(r, "in");
                             

                    }
                    break;
                case 4 :
                    // t= varRef 'in' v= varRef
                    {
                    pushFollow(FOLLOW_varRef_in_comparisonExpr432);
                    t=varRef();

                    _fsp--;


                               lb.add(t);
                             
                    match(input,23,FOLLOW_23_in_comparisonExpr446); 
                    pushFollow(FOLLOW_varRef_in_comparisonExpr450);
                    v=varRef();

                    _fsp--;


                               lb.add(v, "in");
                             

                    }
                    break;
                case 5 :
                    // ( 'not' )? '(' b= orExpr ')'
                    {
                    // ( 'not' )?
                    int alt6=2;
                    int LA6_0 = input.LA(1);

                    if ( (LA6_0==24) ) {
                        alt6=1;
                    }
                    switch (alt6) {
                        case 1 :
                            // 'not'
                            {
                            match(input,24,FOLLOW_24_in_comparisonExpr459); 
                            not = true;

                            }
                            break;

                    }

                    match(input,14,FOLLOW_14_in_comparisonExpr465); 
                    pushFollow(FOLLOW_orExpr_in_comparisonExpr470);
                    b=orExpr();

                    _fsp--;


                    match(input,15,FOLLOW_15_in_comparisonExpr472); 
                    paren = true;
                                      lb.add(b);
                                    

                    }
                    break;

            }


                      expr = lb.result();
                      if (expr instanceof Operator) {
                          Operator op = (Operator)expr;
                          op.setNot(not);
                          op.setParen(paren);
                      }
                    

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        	// do for sure before leaving
        }
        return expr;
    }
    // $ANTLR end "comparisonExpr"


    public static class comparisonOp_return extends ParserRuleReturnScope {
    };

    // $ANTLR start "comparisonOp"
    // comparisonOp : ( '<' '=' | '>' '=' | '<' | '>' | '==' | '!=' );
    public final comparisonOp_return comparisonOp() throws RecognitionException {
        comparisonOp_return retval = new comparisonOp_return();
        retval.start = input.LT(1);

        try {
            // ( '<' '=' | '>' '=' | '<' | '>' | '==' | '!=' )
            int alt8=6;
            switch ( input.LA(1) ) {
            case 25:
                {
                int LA8_1 = input.LA(2);

                if ( (LA8_1==26) ) {
                    alt8=1;
                }
                else if ( ((LA8_1>=4 && LA8_1<=9)||(LA8_1>=36 && LA8_1<=37)) ) {
                    alt8=3;
                }
                else {
                    NoViableAltException nvae =
                        new NoViableAltException("117:4: ( '<' '=' | '>' '=' | '<' | '>' | '==' | '!=' )", 8, 1, input);

                    throw nvae;

                }
                }
                break;
            case 27:
                {
                int LA8_2 = input.LA(2);

                if ( (LA8_2==26) ) {
                    alt8=2;
                }
                else if ( ((LA8_2>=4 && LA8_2<=9)||(LA8_2>=36 && LA8_2<=37)) ) {
                    alt8=4;
                }
                else {
                    NoViableAltException nvae =
                        new NoViableAltException("117:4: ( '<' '=' | '>' '=' | '<' | '>' | '==' | '!=' )", 8, 2, input);

                    throw nvae;

                }
                }
                break;
            case 28:
                {
                alt8=5;
                }
                break;
            case 29:
                {
                alt8=6;
                }
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("117:4: ( '<' '=' | '>' '=' | '<' | '>' | '==' | '!=' )", 8, 0, input);

                throw nvae;

            }

            switch (alt8) {
                case 1 :
                    // '<' '='
                    {
                    match(input,25,FOLLOW_25_in_comparisonOp489); 
                    match(input,26,FOLLOW_26_in_comparisonOp491); 

                    }
                    break;
                case 2 :
                    // '>' '='
                    {
                    match(input,27,FOLLOW_27_in_comparisonOp495); 
                    match(input,26,FOLLOW_26_in_comparisonOp497); 

                    }
                    break;
                case 3 :
                    // '<'
                    {
                    match(input,25,FOLLOW_25_in_comparisonOp501); 

                    }
                    break;
                case 4 :
                    // '>'
                    {
                    match(input,27,FOLLOW_27_in_comparisonOp505); 

                    }
                    break;
                case 5 :
                    // '=='
                    {
                    match(input,28,FOLLOW_28_in_comparisonOp509); 

                    }
                    break;
                case 6 :
                    // '!='
                    {
                    match(input,29,FOLLOW_29_in_comparisonOp513); 

                    }
                    break;

            }
            retval.stop = input.LT(-1);

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        	// do for sure before leaving
        }
        return retval;
    }
    // $ANTLR end "comparisonOp"


    // $ANTLR start "addSubExpr"
    // addSubExpr returns [Expression expr] : e= multDivExpr ( addSubOp e= multDivExpr )* ;
    public final Expression addSubExpr() throws RecognitionException {
        Expression expr = null;


        Expression e =null;
        Expression e2 =null;
        addSubOp_return addSubOp2 =null;


        
            
                final ExpressionEvaluator.LazyBuilder lb = evaluator.getLazyBuilder(new ExpressionEvaluator.CreateOperator() {
                    public Operator create(String name) {
                        return factory.getArithmeticOperator(name);
                    }
                });
            
        try {
            // (e= multDivExpr ( addSubOp e= multDivExpr )* )
            // e= multDivExpr ( addSubOp e= multDivExpr )*
            {
            pushFollow(FOLLOW_multDivExpr_in_addSubExpr545);
            e=multDivExpr();

            _fsp--;


                      
                      lb.add(e);
                    
            // ( addSubOp e= multDivExpr )*
            loop9:
            do {
                int alt9=2;
                int LA9_0 = input.LA(1);

                if ( (LA9_0==5||LA9_0==30) ) {
                    alt9=1;
                }


                switch (alt9) {
            	case 1 :
            	    // addSubOp e= multDivExpr
            	    {
            	    pushFollow(FOLLOW_addSubOp_in_addSubExpr551);
            	    addSubOp2=addSubOp();

            	    _fsp--;


            	              pushFollow(FOLLOW_multDivExpr_in_addSubExpr555);
            	              e2=multDivExpr();

            	              _fsp--;


            	              lb.add(e2, input.toString(addSubOp2.start,addSubOp2.stop));
            	            

            	    }
            	    break;

            	default :
            	    break loop9;
                }
            } while (true);


                      expr = lb.result();
                    

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        	// do for sure before leaving
        }
        return expr;
    }
    // $ANTLR end "addSubExpr"


    public static class addSubOp_return extends ParserRuleReturnScope {
    };

    // $ANTLR start "addSubOp"
    // addSubOp : ( '+' | NEGATIVE );
    public final addSubOp_return addSubOp() throws RecognitionException {
        addSubOp_return retval = new addSubOp_return();
        retval.start = input.LT(1);

        try {
            // ( '+' | NEGATIVE )
            {
            if ( input.LA(1)==5||input.LA(1)==30 ) {
                input.consume();
                errorRecovery=false;
            }
            else {
                MismatchedSetException mse = new MismatchedSetException(null,input);
                recoverFromMismatchedSet(input,mse,FOLLOW_set_in_addSubOp578);
                throw mse;
            }


            }

            retval.stop = input.LT(-1);

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        	// do for sure before leaving
        }
        return retval;
    }
    // $ANTLR end "addSubOp"


    // $ANTLR start "multDivExpr"
    // multDivExpr returns [Expression expr] : e= term ( multDivOp e= term )* ;
    public final Expression multDivExpr() throws RecognitionException {
        Expression expr = null;


        Expression e =null;
        Expression e2 =null;
        multDivOp_return multDivOp3 =null;


         
            
                final ExpressionEvaluator.LazyBuilder lb = evaluator.getLazyBuilder(new ExpressionEvaluator.CreateOperator() {
                    public Operator create(String name) {
                        return factory.getArithmeticOperator(name);
                    }
                });
            
        try {
            // (e= term ( multDivOp e= term )* )
            // e= term ( multDivOp e= term )*
            {
            pushFollow(FOLLOW_term_in_multDivExpr623);
            e=term();

            _fsp--;


                      
                      lb.add(e);
                    
            // ( multDivOp e= term )*
            loop10:
            do {
                int alt10=2;
                int LA10_0 = input.LA(1);

                if ( ((LA10_0>=31 && LA10_0<=32)) ) {
                    alt10=1;
                }


                switch (alt10) {
            	case 1 :
            	    // multDivOp e= term
            	    {
            	    pushFollow(FOLLOW_multDivOp_in_multDivExpr629);
            	    multDivOp3=multDivOp();

            	    _fsp--;


            	              pushFollow(FOLLOW_term_in_multDivExpr633);
            	              e2=term();

            	              _fsp--;


            	              lb.add(e2, input.toString(multDivOp3.start,multDivOp3.stop));
            	            

            	    }
            	    break;

            	default :
            	    break loop10;
                }
            } while (true);


                      expr = lb.result();
                    

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        	// do for sure before leaving
        }
        return expr;
    }
    // $ANTLR end "multDivExpr"


    public static class multDivOp_return extends ParserRuleReturnScope {
    };

    // $ANTLR start "multDivOp"
    // multDivOp : ( '*' | '/' );
    public final multDivOp_return multDivOp() throws RecognitionException {
        multDivOp_return retval = new multDivOp_return();
        retval.start = input.LT(1);

        try {
            // ( '*' | '/' )
            {
            if ( (input.LA(1)>=31 && input.LA(1)<=32) ) {
                input.consume();
                errorRecovery=false;
            }
            else {
                MismatchedSetException mse = new MismatchedSetException(null,input);
                recoverFromMismatchedSet(input,mse,FOLLOW_set_in_multDivOp660);
                throw mse;
            }


            }

            retval.stop = input.LT(-1);

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        	// do for sure before leaving
        }
        return retval;
    }
    // $ANTLR end "multDivOp"



    // $ANTLR start "exprList"
    // exprList returns [ExpressionList list ] : '(' e= orExpr ( ',' e= orExpr )* ')' ;
    public final ExpressionList exprList() throws RecognitionException {
        ExpressionList list = factory.getExpressionList();


                Expression e = null;
            

        try {
            // ( '(' e= orExpr ( ',' e= orExpr )* ')' )
            // '(' e= orExpr ( ',' e= orExpr )* ')'
            {
            match(input,14,FOLLOW_14_in_exprList680); 
            pushFollow(FOLLOW_orExpr_in_exprList684);
            e=orExpr();

            _fsp--;


                      
                      list.addMember(e);
                    
            // ( ',' e= orExpr )*
            loop11:
            do {
                int alt11=2;
                int LA11_0 = input.LA(1);

                if ( (LA11_0==33) ) {
                    alt11=1;
                }


                switch (alt11) {
            	case 1 :
            	    // ',' e= orExpr
            	    {
            	    match(input,33,FOLLOW_33_in_exprList695); 
            	    pushFollow(FOLLOW_orExpr_in_exprList699);
            	    e=orExpr();

            	    _fsp--;


            	              
            	              list.addMember(e);
            	            

            	    }
            	    break;

            	default :
            	    break loop11;
                }
            } while (true);


            match(input,15,FOLLOW_15_in_exprList715); 
             

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        	// do for sure before leaving
        }
        return list;
    }
    // $ANTLR end "exprList"



    // $ANTLR start "range"
    // range returns [Range range =  factory.getRange()] : '(' (e= literal | e= varRef ) ':' (e= literal | e= varRef ) ')' ;
    public final Range range() throws RecognitionException {
        Range range =    factory.getRange();


                Expression e = null;
            

        try {
            // ( '(' (e= literal | e= varRef ) ':' (e= literal | e= varRef ) ')' )
            // '(' (e= literal | e= varRef ) ':' (e= literal | e= varRef ) ')'
            {
            match(input,14,FOLLOW_14_in_range730); 
            // (e= literal | e= varRef )
            int alt12=2;
            int LA12_0 = input.LA(1);

            if ( ((LA12_0>=5 && LA12_0<=9)||(LA12_0>=36 && LA12_0<=37)) ) {
                alt12=1;
            }
            else if ( (LA12_0==ID) ) {
                alt12=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("156:8: (e= literal | e= varRef )", 12, 0, input);

                throw nvae;

            }
            switch (alt12) {
                case 1 :
                    // e= literal
                    {
                    pushFollow(FOLLOW_literal_in_range735);
                    e=literal();

                    _fsp--;


                    }
                    break;
                case 2 :
                    // e= varRef
                    {
                    pushFollow(FOLLOW_varRef_in_range741);
                    e=varRef();

                    _fsp--;


                    }
                    break;

            }


                      range.setStart(e);
                    
            match(input,34,FOLLOW_34_in_range749); 
            // (e= literal | e= varRef )
            int alt13=2;
            int LA13_0 = input.LA(1);

            if ( ((LA13_0>=5 && LA13_0<=9)||(LA13_0>=36 && LA13_0<=37)) ) {
                alt13=1;
            }
            else if ( (LA13_0==ID) ) {
                alt13=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("157:7: (e= literal | e= varRef )", 13, 0, input);

                throw nvae;

            }
            switch (alt13) {
                case 1 :
                    // e= literal
                    {
                    pushFollow(FOLLOW_literal_in_range754);
                    e=literal();

                    _fsp--;


                    }
                    break;
                case 2 :
                    // e= varRef
                    {
                    pushFollow(FOLLOW_varRef_in_range760);
                    e=varRef();

                    _fsp--;


                    }
                    break;

            }


                      range.setEnd(e);
                    
            match(input,15,FOLLOW_15_in_range768); 

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        	// do for sure before leaving
        }
        return range;
    }
    // $ANTLR end "range"



    // $ANTLR start "term"
    // term returns [Expression expr] : (e= literal | e= varRef | f= funcCall );
    public final Expression term() throws RecognitionException {
        Expression expr = null;


        Expression e =null;
        Operator f =null;

        try {
            // (e= literal | e= varRef | f= funcCall )
            int alt14=3;
            int LA14_0 = input.LA(1);

            if ( ((LA14_0>=5 && LA14_0<=9)||(LA14_0>=36 && LA14_0<=37)) ) {
                alt14=1;
            }
            else if ( (LA14_0==ID) ) {
                int LA14_2 = input.LA(2);

                if ( (LA14_2==EOF||LA14_2==5||LA14_2==15||(LA14_2>=21 && LA14_2<=22)||LA14_2==25||(LA14_2>=27 && LA14_2<=33)||LA14_2==35) ) {
                    alt14=2;
                }
                else if ( (LA14_2==14) ) {
                    alt14=3;
                }
                else {
                    NoViableAltException nvae =
                        new NoViableAltException("161:1: term returns [Expression expr] : (e= literal | e= varRef | f= funcCall );", 14, 2, input);

                    throw nvae;

                }
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("161:1: term returns [Expression expr] : (e= literal | e= varRef | f= funcCall );", 14, 0, input);

                throw nvae;

            }
            switch (alt14) {
                case 1 :
                    // e= literal
                    {
                    pushFollow(FOLLOW_literal_in_term785);
                    e=literal();

                    _fsp--;


                              expr = e;
                            

                    }
                    break;
                case 2 :
                    // e= varRef
                    {
                    pushFollow(FOLLOW_varRef_in_term794);
                    e=varRef();

                    _fsp--;


                              expr = e;
                            

                    }
                    break;
                case 3 :
                    // f= funcCall
                    {
                    pushFollow(FOLLOW_funcCall_in_term803);
                    f=funcCall();

                    _fsp--;


                              expr = f;
                            

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        	// do for sure before leaving
        }
        return expr;
    }
    // $ANTLR end "term"



    // $ANTLR start "funcCall"
    // funcCall returns [Operator op] : f= ID exprList ;
    public final Operator funcCall() throws RecognitionException {
        Operator op = null;


        Token f=null;
        ExpressionList list =null;

        try {
            // (f= ID exprList )
            // f= ID exprList
            {
            f=(Token)input.LT(1);
            match(input,ID,FOLLOW_ID_in_funcCall823); 
             op = factory.getFunction(f.getText());
            pushFollow(FOLLOW_exprList_in_funcCall832);
            list=exprList();

            _fsp--;


              op.setOperands(list.getMembers());
            

            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        	// do for sure before leaving
        }
        return op;
    }
    // $ANTLR end "funcCall"



    // $ANTLR start "literal"
    // literal returns [Expression literal] : ( (neg= NEGATIVE )? f1= INT ( '.' f2= INT )? | 'd' d= QUOTED_STRING | 'ts' t= QUOTED_STRING | s= QUOTED_STRING | b= BOOLEAN | n= NULL );
    public final Expression literal() throws RecognitionException {
        Expression literal = null;


        Token neg=null;
        Token f1=null;
        Token f2=null;
        Token d=null;
        Token t=null;
        Token s=null;
        Token b=null;
        Token n=null;

        try {
            // ( (neg= NEGATIVE )? f1= INT ( '.' f2= INT )? | 'd' d= QUOTED_STRING | 'ts' t= QUOTED_STRING | s= QUOTED_STRING | b= BOOLEAN | n= NULL )
            int alt17=6;
            switch ( input.LA(1) ) {
            case NEGATIVE:
            case INT:
                {
                alt17=1;
                }
                break;
            case 36:
                {
                alt17=2;
                }
                break;
            case 37:
                {
                alt17=3;
                }
                break;
            case QUOTED_STRING:
                {
                alt17=4;
                }
                break;
            case BOOLEAN:
                {
                alt17=5;
                }
                break;
            case NULL:
                {
                alt17=6;
                }
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("172:1: literal returns [Expression literal] : ( (neg= NEGATIVE )? f1= INT ( '.' f2= INT )? | 'd' d= QUOTED_STRING | 'ts' t= QUOTED_STRING | s= QUOTED_STRING | b= BOOLEAN | n= NULL );", 17, 0, input);

                throw nvae;

            }

            switch (alt17) {
                case 1 :
                    // (neg= NEGATIVE )? f1= INT ( '.' f2= INT )?
                    {
                    // (neg= NEGATIVE )?
                    int alt15=2;
                    int LA15_0 = input.LA(1);

                    if ( (LA15_0==NEGATIVE) ) {
                        alt15=1;
                    }
                    switch (alt15) {
                        case 1 :
                            {
                            neg=(Token)input.LT(1);
                            match(input,NEGATIVE,FOLLOW_NEGATIVE_in_literal852); 

                            }
                            break;

                    }

                    f1=(Token)input.LT(1);
                    match(input,INT,FOLLOW_INT_in_literal858); 
                    // ( '.' f2= INT )?
                    int alt16=2;
                    int LA16_0 = input.LA(1);

                    if ( (LA16_0==35) ) {
                        alt16=1;
                    }
                    switch (alt16) {
                        case 1 :
                            // '.' f2= INT
                            {
                            match(input,35,FOLLOW_35_in_literal861); 
                            f2=(Token)input.LT(1);
                            match(input,INT,FOLLOW_INT_in_literal865); 

                            }
                            break;

                    }


                      String numberString = f1.getText();
                      if (neg != null) {
                          numberString = "-" + numberString;
                      }
                      if (f2 == null) {
                          // up to nine characters always fits into an int
                          if (numberString.length() <= 9) { 
                              literal = evaluator.getInteger(numberString);
                          } else {
                              literal = evaluator.getBigInteger(numberString);
                          }
                      } else {
                          literal = evaluator.getDecimal(numberString + "." + f2.getText());
                      }
                    

                    }
                    break;
                case 2 :
                    // 'd' d= QUOTED_STRING
                    {
                    match(input,36,FOLLOW_36_in_literal883); 
                    d=(Token)input.LT(1);
                    match(input,QUOTED_STRING,FOLLOW_QUOTED_STRING_in_literal887); 

                              String str = d.getText();
                              try {
                                  literal = evaluator.getDate(str.substring(1, str.length() - 1));
                              } catch (ParseException e) {
                                  throw new IllegalArgumentException("error parsing date " + str, e);
                              }
                            

                    }
                    break;
                case 3 :
                    // 'ts' t= QUOTED_STRING
                    {
                    match(input,37,FOLLOW_37_in_literal903); 
                    t=(Token)input.LT(1);
                    match(input,QUOTED_STRING,FOLLOW_QUOTED_STRING_in_literal907); 

                              String str = t.getText();
                              try {
                                  literal = evaluator.getTimestamp(str.substring(1, str.length() - 1));
                              } catch (ParseException e) {
                                  throw new IllegalArgumentException("error parsing timestamp " + str, e);
                              }
                            

                    }
                    break;
                case 4 :
                    // s= QUOTED_STRING
                    {
                    s=(Token)input.LT(1);
                    match(input,QUOTED_STRING,FOLLOW_QUOTED_STRING_in_literal916); 

                              String str = s.getText();
                              str = str.substring(1,str.length()-1).replace("''", "'");
                              literal = evaluator.getString(str);
                            

                    }
                    break;
                case 5 :
                    // b= BOOLEAN
                    {
                    b=(Token)input.LT(1);
                    match(input,BOOLEAN,FOLLOW_BOOLEAN_in_literal925); 

                              String str = b.getText();
                              literal = evaluator.getBoolean(str);
                            

                    }
                    break;
                case 6 :
                    // n= NULL
                    {
                    n=(Token)input.LT(1);
                    match(input,NULL,FOLLOW_NULL_in_literal934); 
                     literal = null; 

                    }
                    break;

            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        	// do for sure before leaving
        }
        return literal;
    }
    // $ANTLR end "literal"



    // $ANTLR start "varRef"
    // varRef returns [Expression expr] : id= ID ( '.' id= ID )* ;
    public final Expression varRef() throws RecognitionException {
        Expression expr = null;


        Token id=null;

        try {
            // (id= ID ( '.' id= ID )* )
            // id= ID ( '.' id= ID )*
            {
            id=(Token)input.LT(1);
            match(input,ID,FOLLOW_ID_in_varRef954); 
             expr = evaluator.getVariable(id.getText());
            // ( '.' id= ID )*
            loop18:
            do {
                int alt18=2;
                int LA18_0 = input.LA(1);

                if ( (LA18_0==35) ) {
                    alt18=1;
                }


                switch (alt18) {
            	case 1 :
            	    // '.' id= ID
            	    {
            	    match(input,35,FOLLOW_35_in_varRef965); 
            	    id=(Token)input.LT(1);
            	    match(input,ID,FOLLOW_ID_in_varRef969); 
            	     expr = expr.getProperty(id.getText());

            	    }
            	    break;

            	default :
            	    break loop18;
                }
            } while (true);


            }

        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        	// do for sure before leaving
        }
        return expr;
    }
    // $ANTLR end "varRef"


    static final String DFA7_eotS =
        "\u0019\uffff";
    static final String DFA7_eofS =
        "\u0002\uffff\u0001\u0001\u0003\uffff\u0001\u0001\u0012\uffff";
    static final String DFA7_minS =
        "\u0001\u0004\u0001\uffff\u0001\u0005\u0001\uffff\u0002\u0004\u0001\u0005\u0001\u0004\u0001\uffff\u0001\u0006\u0001\u0005\u0002\u0007\u0004\u0005\u0001\uffff\u0001\u0006\u0001\uffff\u0002\u0005\u0001\u0004\u0002\u0005";
    static final String DFA7_maxS =
        "\u0001%\u0001\uffff\u0001#\u0001\uffff\u0001\u0004\u0001\u000e\u0001#\u0001%\u0001\uffff\u0001\u0006\u0001#\u0002\u0007\u0003\"\u0001#\u0001\uffff\u0001\u0006\u0001\uffff\u0002\"\u0001\u0004\u0001\"\u0001#";
    static final String DFA7_acceptS =
        "\u0001\uffff\u0001\u0001\u0001\uffff\u0001\u0005\u0004\uffff\u0001\u0004\b\uffff\u0001\u0002\u0001\uffff\u0001\u0003\u0005\uffff";
    static final String DFA7_specialS =
        "\u0019\uffff}>";
    static final String[] DFA7_transitionS = {
            "\u0001\u0002\u0005\u0001\u0004\uffff\u0001\u0003\t\uffff\u0001\u0003\u000b\uffff\u0002\u0001",
            "",
            "\u0001\u0001\b\uffff\u0002\u0001\u0005\uffff\u0002\u0001\u0001\u0005\u0001\uffff\u0001\u0001\u0001\uffff\u0007\u0001\u0001\uffff\u0001\u0004",
            "",
            "\u0001\u0006",
            "\u0001\b\t\uffff\u0001\u0007",
            "\u0001\u0001\t\uffff\u0001\u0001\u0005\uffff\u0002\u0001\u0001\u0005\u0001\uffff\u0001\u0001\u0001\uffff\u0007\u0001\u0001\uffff\u0001\u0004",
            "\u0001\u0010\u0001\t\u0001\n\u0001\r\u0001\u000e\u0001\u000f\u0004\uffff\u0001\u0011\t\uffff\u0001\u0011\u000b\uffff\u0001\u000b\u0001\f",
            "",
            "\u0001\n",
            "\u0001\u0011\t\uffff\u0001\u0011\u0005\uffff\u0002\u0011\u0002\uffff\u0001\u0011\u0001\uffff\u0007\u0011\u0001\u0013\u0001\u0012",
            "\u0001\u0014",
            "\u0001\u0015",
            "\u0001\u0011\t\uffff\u0001\u0011\u0005\uffff\u0002\u0011\u0002\uffff\u0001\u0011\u0001\uffff\u0007\u0011\u0001\u0013",
            "\u0001\u0011\t\uffff\u0001\u0011\u0005\uffff\u0002\u0011\u0002\uffff\u0001\u0011\u0001\uffff\u0007\u0011\u0001\u0013",
            "\u0001\u0011\t\uffff\u0001\u0011\u0005\uffff\u0002\u0011\u0002\uffff\u0001\u0011\u0001\uffff\u0007\u0011\u0001\u0013",
            "\u0001\u0011\b\uffff\u0002\u0011\u0005\uffff\u0003\u0011\u0001\uffff\u0001\u0011\u0001\uffff\u0007\u0011\u0001\u0013\u0001\u0016",
            "",
            "\u0001\u0017",
            "",
            "\u0001\u0011\t\uffff\u0001\u0011\u0005\uffff\u0002\u0011\u0002\uffff\u0001\u0011\u0001\uffff\u0007\u0011\u0001\u0013",
            "\u0001\u0011\t\uffff\u0001\u0011\u0005\uffff\u0002\u0011\u0002\uffff\u0001\u0011\u0001\uffff\u0007\u0011\u0001\u0013",
            "\u0001\u0018",
            "\u0001\u0011\t\uffff\u0001\u0011\u0005\uffff\u0002\u0011\u0002\uffff\u0001\u0011\u0001\uffff\u0007\u0011\u0001\u0013",
            "\u0001\u0011\t\uffff\u0001\u0011\u0005\uffff\u0003\u0011\u0001\uffff\u0001\u0011\u0001\uffff\u0007\u0011\u0001\u0013\u0001\u0016"
    };

    static final short[] DFA7_eot = DFA.unpackEncodedString(DFA7_eotS);
    static final short[] DFA7_eof = DFA.unpackEncodedString(DFA7_eofS);
    static final char[] DFA7_min = DFA.unpackEncodedStringToUnsignedChars(DFA7_minS);
    static final char[] DFA7_max = DFA.unpackEncodedStringToUnsignedChars(DFA7_maxS);
    static final short[] DFA7_accept = DFA.unpackEncodedString(DFA7_acceptS);
    static final short[] DFA7_special = DFA.unpackEncodedString(DFA7_specialS);
    static final short[][] DFA7_transition;

    static {
        int numStates = DFA7_transitionS.length;
        DFA7_transition = new short[numStates][];
        for (int i=0; i<numStates; i++) {
            DFA7_transition[i] = DFA.unpackEncodedString(DFA7_transitionS[i]);
        }
    }

    class DFA7 extends DFA {

        public DFA7(BaseRecognizer recognizer) {
            this.recognizer = recognizer;
            this.decisionNumber = 7;
            this.eot = DFA7_eot;
            this.eof = DFA7_eof;
            this.min = DFA7_min;
            this.max = DFA7_max;
            this.accept = DFA7_accept;
            this.special = DFA7_special;
            this.transition = DFA7_transition;
        }
        public String getDescription() {
            return "82:1: comparisonExpr returns [Expression expr] : (t= addSubExpr ( comparisonOp t= addSubExpr )? | t= varRef 'in' list= exprList | t= varRef 'in' r= range | t= varRef 'in' v= varRef | ( 'not' )? '(' b= orExpr ')' );";
        }
    }
 

    public static final BitSet FOLLOW_joinType_in_join49 = new BitSet(new long[]{0x0000000000001000L});
    public static final BitSet FOLLOW_12_in_join56 = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_ID_in_join65 = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_ID_in_join76 = new BitSet(new long[]{0x0000000000002000L});
    public static final BitSet FOLLOW_13_in_join82 = new BitSet(new long[]{0x0000000000004000L});
    public static final BitSet FOLLOW_14_in_join84 = new BitSet(new long[]{0x00000030010043F0L});
    public static final BitSet FOLLOW_andExpr_in_join89 = new BitSet(new long[]{0x0000000000008000L});
    public static final BitSet FOLLOW_15_in_join91 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_16_in_joinType111 = new BitSet(new long[]{0x0000000000020000L});
    public static final BitSet FOLLOW_17_in_joinType113 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_18_in_joinType122 = new BitSet(new long[]{0x0000000000020000L});
    public static final BitSet FOLLOW_17_in_joinType124 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_19_in_joinType134 = new BitSet(new long[]{0x0000000000020000L});
    public static final BitSet FOLLOW_17_in_joinType136 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_20_in_joinType146 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_orExpr_in_booleanExpr167 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_andExpr_in_orExpr198 = new BitSet(new long[]{0x0000000000200002L});
    public static final BitSet FOLLOW_21_in_orExpr214 = new BitSet(new long[]{0x00000030010043F0L});
    public static final BitSet FOLLOW_andExpr_in_orExpr218 = new BitSet(new long[]{0x0000000000200002L});
    public static final BitSet FOLLOW_comparisonExpr_in_andExpr268 = new BitSet(new long[]{0x0000000000400002L});
    public static final BitSet FOLLOW_22_in_andExpr284 = new BitSet(new long[]{0x00000030010043F0L});
    public static final BitSet FOLLOW_comparisonExpr_in_andExpr288 = new BitSet(new long[]{0x0000000000400002L});
    public static final BitSet FOLLOW_addSubExpr_in_comparisonExpr336 = new BitSet(new long[]{0x000000003A000002L});
    public static final BitSet FOLLOW_comparisonOp_in_comparisonExpr351 = new BitSet(new long[]{0x00000030000003F0L});
    public static final BitSet FOLLOW_addSubExpr_in_comparisonExpr355 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_varRef_in_comparisonExpr370 = new BitSet(new long[]{0x0000000000800000L});
    public static final BitSet FOLLOW_23_in_comparisonExpr384 = new BitSet(new long[]{0x0000000000004000L});
    public static final BitSet FOLLOW_exprList_in_comparisonExpr390 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_varRef_in_comparisonExpr402 = new BitSet(new long[]{0x0000000000800000L});
    public static final BitSet FOLLOW_23_in_comparisonExpr416 = new BitSet(new long[]{0x0000000000004000L});
    public static final BitSet FOLLOW_range_in_comparisonExpr420 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_varRef_in_comparisonExpr432 = new BitSet(new long[]{0x0000000000800000L});
    public static final BitSet FOLLOW_23_in_comparisonExpr446 = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_varRef_in_comparisonExpr450 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_24_in_comparisonExpr459 = new BitSet(new long[]{0x0000000000004000L});
    public static final BitSet FOLLOW_14_in_comparisonExpr465 = new BitSet(new long[]{0x00000030010043F0L});
    public static final BitSet FOLLOW_orExpr_in_comparisonExpr470 = new BitSet(new long[]{0x0000000000008000L});
    public static final BitSet FOLLOW_15_in_comparisonExpr472 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_25_in_comparisonOp489 = new BitSet(new long[]{0x0000000004000000L});
    public static final BitSet FOLLOW_26_in_comparisonOp491 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_27_in_comparisonOp495 = new BitSet(new long[]{0x0000000004000000L});
    public static final BitSet FOLLOW_26_in_comparisonOp497 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_25_in_comparisonOp501 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_27_in_comparisonOp505 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_28_in_comparisonOp509 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_29_in_comparisonOp513 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_multDivExpr_in_addSubExpr545 = new BitSet(new long[]{0x0000000040000022L});
    public static final BitSet FOLLOW_addSubOp_in_addSubExpr551 = new BitSet(new long[]{0x00000030000003F0L});
    public static final BitSet FOLLOW_multDivExpr_in_addSubExpr555 = new BitSet(new long[]{0x0000000040000022L});
    public static final BitSet FOLLOW_set_in_addSubOp578 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_term_in_multDivExpr623 = new BitSet(new long[]{0x0000000180000002L});
    public static final BitSet FOLLOW_multDivOp_in_multDivExpr629 = new BitSet(new long[]{0x00000030000003F0L});
    public static final BitSet FOLLOW_term_in_multDivExpr633 = new BitSet(new long[]{0x0000000180000002L});
    public static final BitSet FOLLOW_set_in_multDivOp660 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_14_in_exprList680 = new BitSet(new long[]{0x00000030010043F0L});
    public static final BitSet FOLLOW_orExpr_in_exprList684 = new BitSet(new long[]{0x0000000200008000L});
    public static final BitSet FOLLOW_33_in_exprList695 = new BitSet(new long[]{0x00000030010043F0L});
    public static final BitSet FOLLOW_orExpr_in_exprList699 = new BitSet(new long[]{0x0000000200008000L});
    public static final BitSet FOLLOW_15_in_exprList715 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_14_in_range730 = new BitSet(new long[]{0x00000030000003F0L});
    public static final BitSet FOLLOW_literal_in_range735 = new BitSet(new long[]{0x0000000400000000L});
    public static final BitSet FOLLOW_varRef_in_range741 = new BitSet(new long[]{0x0000000400000000L});
    public static final BitSet FOLLOW_34_in_range749 = new BitSet(new long[]{0x00000030000003F0L});
    public static final BitSet FOLLOW_literal_in_range754 = new BitSet(new long[]{0x0000000000008000L});
    public static final BitSet FOLLOW_varRef_in_range760 = new BitSet(new long[]{0x0000000000008000L});
    public static final BitSet FOLLOW_15_in_range768 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_literal_in_term785 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_varRef_in_term794 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_funcCall_in_term803 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ID_in_funcCall823 = new BitSet(new long[]{0x0000000000004000L});
    public static final BitSet FOLLOW_exprList_in_funcCall832 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NEGATIVE_in_literal852 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_INT_in_literal858 = new BitSet(new long[]{0x0000000800000002L});
    public static final BitSet FOLLOW_35_in_literal861 = new BitSet(new long[]{0x0000000000000040L});
    public static final BitSet FOLLOW_INT_in_literal865 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_36_in_literal883 = new BitSet(new long[]{0x0000000000000080L});
    public static final BitSet FOLLOW_QUOTED_STRING_in_literal887 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_37_in_literal903 = new BitSet(new long[]{0x0000000000000080L});
    public static final BitSet FOLLOW_QUOTED_STRING_in_literal907 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_QUOTED_STRING_in_literal916 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_BOOLEAN_in_literal925 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NULL_in_literal934 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ID_in_varRef954 = new BitSet(new long[]{0x0000000800000002L});
    public static final BitSet FOLLOW_35_in_varRef965 = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_ID_in_varRef969 = new BitSet(new long[]{0x0000000800000002L});

}
